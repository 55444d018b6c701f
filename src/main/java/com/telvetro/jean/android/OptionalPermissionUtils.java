/*
 * Requests one optional permission at a time under a request code the caller chooses, and reports
 * each outcome through IPermissionsResult. TryGrabPermission reports true at once when the
 * permission is already granted. Otherwise it remembers the code and asks the activity. The host
 * activity forwards its results to onRequestPermissionsResult, which handles only remembered
 * codes, forgets the code, and reports the result. No dialog or settings page is shown.
 */
package com.telvetro.jean.android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;

/**
 * 帮助Android应用程序处理可选权限, 包括检查正确性等.
 *
 * @see NecessaryPermissionUtils 必须权限控制类
 */
public class OptionalPermissionUtils {
    private static final String TAG = OptionalPermissionUtils.class.getSimpleName();

    /**
     * Holds the codes still waiting for an answer; each code is removed once its result has been
     * reported.
     */
    private HashSet<Integer> requestCodeSet = new HashSet<>(); // 所有请求码集合
    private Activity activity;
    private IPermissionsResult permissionsResult; // 权限设置结果回调接口

    public OptionalPermissionUtils(Activity activity, IPermissionsResult permissionsResult) {
        this.activity = activity;
        this.permissionsResult = permissionsResult;
    }

    /**
     * 检查某个权限是否已经被授予
     *
     * @param permission 要检查的权限
     * @return true: 已经通过; false: 未授权
     */
    private boolean CheckPermission(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 请求权限
     */
    public void TryGrabPermission(int requestCode, String permission) {
        // On API levels below 23 this branch is always taken.
        if (CheckPermission(permission)) {
            permissionsResult.AfterPermissonsResult(requestCode, permission, true);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                throw new RuntimeException("不应该来到这里，是在CheckPermission函数里面判断的。");
            }
            // Builds a one-element array, because requestPermissions takes an array.
            String[] permissions = Arrays.asList(permission).toArray(new String[0]);
            requestCodeSet.add(requestCode);
            activity.requestPermissions(permissions, requestCode);
        }
    }

    /**
     * 在重写Activity的onRequestPermissionsResult方法时, 添加一条语句:
     * optionalPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes this object did not issue are skipped, so the activity can forward the same result
        // to several helpers.
        if (!requestCodeSet.contains(requestCode)) {
            return;
        }

        if (permissions.length != grantResults.length) {
            throw new RuntimeException("不应该来到这里: permissions.length: " + permissions.length + ", grantResults.length: " + grantResults.length);
        }

        // An interrupted request comes back with both arrays empty, and is answered as not granted;
        // the permission is not known then.
        if (permissions.length == 0) {
            requestCodeSet.remove(requestCode);
            permissionsResult.AfterPermissonsResult(requestCode, null, false);
            return;
        }

        // Each request carries exactly one permission, so a longer answer is treated as
        // impossible.
        if (permissions.length != 1) {
            throw new RuntimeException("不应该来到这里: permissions.length: " + permissions.length);
        }

        String permission = permissions[0];
        // Example: permissions ["CAMERA"] with grantResults [PERMISSION_GRANTED] reports (code,
        // "CAMERA", true).
        boolean result = grantResults[0] == PackageManager.PERMISSION_GRANTED;
        requestCodeSet.remove(requestCode);
        permissionsResult.AfterPermissonsResult(requestCode, permission, result);
    }

    public interface IPermissionsResult {
        /**
         * 当单个可选权限授权之后调用
         *
         * @param result true: 授权成功; false: 授权失败
         */
        void AfterPermissonsResult(int requestCode, String permission, boolean result);
    }
}
