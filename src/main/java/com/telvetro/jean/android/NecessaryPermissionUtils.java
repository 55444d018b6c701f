/*
 * Tracks a set of required runtime permissions in a map from name to result, asks for the whole
 * set whenever any is missing, and reports the outcome through ITotalPermissionsResult.
 * TryGrabPermissions adds permissions and either calls requestPermissions or, when all are
 * granted, runs the ReVerifyPermissons hook and then AfterAllPermissonsPass. The host activity
 * must forward its onRequestPermissionsResult here. That method records the results, asks again
 * while any entry is unanswered, and on a denial shows a dialog that can open this app's system
 * settings page. The dialog is kept in a field from creation until a button clears it.
 */
package com.telvetro.jean.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.telvetro.jean.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 帮助Android应用程序处理必须的权限, 包括检查正确性, 提示解释权限的目的, 打开设置界面等.
 *
 * @see OptionalPermissionUtils 可选权限控制类
 */
public class NecessaryPermissionUtils {
    private static final String TAG = NecessaryPermissionUtils.class.getSimpleName();

    /**
     * 当用户拒绝授权时, 是否打开系统设置界面
     */
    private static final boolean showSystemSetting = true;
    /**
     * Results carrying any other code are ignored. A request from another helper that also uses
     * 100 on the same activity would be consumed here.
     */
    private static final int mRequestCode = 100; // 权限请求码
    private AlertDialog mPermissionDialog;
    private String strSettingButtonText;        // 设置按钮的文字
    private String strCannelButtonText;         // 取消按钮的文字
    private String strMessageTxt;               // 引导用户开启权限的提示文字

    /**
     * A null value means the permission was added but no result has arrived yet; true is granted
     * and false is denied. Entries are never removed, so every later request covers every
     * permission ever added.
     */
    private HashMap<String, Boolean> permissionResultMap = new HashMap<>(); // 权限检查情况映射表

    private Activity activity;
    private ITotalPermissionsResult totalPermissionsResult; // 权限设置结果回调接口

    /**
     * 构造函数
     *
     * @param activity                 与权限流程关联的activity
     * @param totalPermissionsResult   权限设置回调集成接口
     * @param strSettingButtonText     设置按钮的文字
     * @param strCannelButtonText      取消按钮的文字
     * @param strMessageTxt            引导用户开启权限的提示文字
     */
    public NecessaryPermissionUtils(Activity activity, ITotalPermissionsResult totalPermissionsResult, String strSettingButtonText, String strCannelButtonText, String strMessageTxt) {
        this.activity = activity;
        this.totalPermissionsResult = totalPermissionsResult;

        this.strSettingButtonText = strSettingButtonText;
        this.strCannelButtonText = strCannelButtonText;
        this.strMessageTxt = strMessageTxt;
    }

    /**
     * 添加并校验所有的关联权限是否满足
     *
     * @param permissions 要添加以及校验的所有权限, 如果传入空数组, 那么校验已经添加的所有的权限
     * @return 未通过校验的权限列表
     */
    private List<String> AddAndCheckPermissions(String[] permissions) {
        // 添加要处理的权限
        for (String permission : permissions) {
            // An already tracked permission keeps its recorded result instead of being reset to
            // null, and a name repeated in the array is stored once.
            if (!this.permissionResultMap.containsKey(permission)) {
                this.permissionResultMap.put(permission, null);
            }
        }

        // 检查未通过的权限
        List<String> lackedPermissionList = new ArrayList<>(); // 将检查不过的权限名称全部添加到临时变量
        // Asks the system for the current state rather than reading the stored values, so a
        // permission since granted in settings passes even if the map still holds false. With an
        // empty map the returned list is empty.
        for (String permission : this.permissionResultMap.keySet()) {
            if (!CheckPermission(permission)) {
                lackedPermissionList.add(permission);
            }
        }

        return lackedPermissionList;
    }

    /**
     * 检查某个权限是否已经被授予
     *
     * @param permission 要检查的权限
     * @return true: 已经通过; false: 未授权
     */
    private boolean CheckPermission(String permission) {
        // Below API 23 (M) permissions are granted at install time, so this returns true there;
        // that is why the throw below cannot be reached.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 请求权限
     *
     * @param permissions 要请求的权限
     */
    public void TryGrabPermissions(String... permissions) {
        List<String> permissionNames = AddAndCheckPermissions(permissions);
        if (permissionNames.size() > 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                throw new RuntimeException("不应该来到这里，是在CheckPermission函数里面判断的。");
            }
            // Requests every tracked permission, not only the missing ones, so the result callback
            // can fill in a value for each map entry.
            activity.requestPermissions(this.permissionResultMap.keySet().toArray(new String[0]), mRequestCode);
        } else {
            boolean reVerifySucc = true; // 重新校验成功标志
            try {
                // Any exception from this hook counts as a failed check and leads to the settings
                // dialog instead of the pass callback.
                totalPermissionsResult.ReVerifyPermissons(); // 调用重新校验接口方法
                reVerifySucc = true;
            } catch (Exception ex) {
                reVerifySucc = false;
                Log.e(TAG, "ReVerifyPermissons Fail, message: " + ex.getMessage());
            }

            if (reVerifySucc == true) {
                Log.d(TAG, "AfterAllPermissonsPass @ TryGrabPermissions");
                totalPermissionsResult.AfterAllPermissonsPass();
            } else {
                HandleHasPermissioinDismiss();
            }
        }
    }

    /**
     * 在重写Activity的onRequestPermissionsResult方法时, 添加一条语句:
     * necessaryPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mRequestCode != requestCode) {
            return;
        }

        // Each permission name must pair with a grant result by index.
        if (permissions.length != grantResults.length) {
            throw new RuntimeException("不应该来到这里: permissions.length: " + permissions.length + ", grantResults.length: " + grantResults.length);
        }

        for (int i = 0; i < grantResults.length; i++) {
            // Records each answer and adds any name not yet tracked. Example: {CAMERA: null,
            // RECORD_AUDIO: null} with CAMERA granted and RECORD_AUDIO denied becomes {CAMERA:
            // true, RECORD_AUDIO: false}.
            this.permissionResultMap.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }

        boolean checkResultReady = true;        // 是否有检查没完成的权限
        boolean checkResultHasDenfied = false;  // 是否有检查没通过的权限
        // A single null ends the scan, because a missing answer takes priority over a denial. In
        // the example above nothing is null and one value is false, so the dialog is shown.
        for (Boolean result : this.permissionResultMap.values()) {
            if (result == null) {
                checkResultReady = false;
                break;
            }
            if (!result) {
                checkResultHasDenfied = true;
            }
        }

        if (checkResultReady == false) {
            // Some tracked permission got no answer, so the set is checked again against the live
            // state; this either requests again or reaches the pass path.
            TryGrabPermissions();
        } else if (checkResultHasDenfied == true) {
            HandleHasPermissioinDismiss();
        } else {
            Log.d(TAG, "AfterAllPermissonsPass @ onRequestPermissionsResult");
            // Unlike the pass path in TryGrabPermissions, ReVerifyPermissons is not called here.
            totalPermissionsResult.AfterAllPermissonsPass();
        }
    }

    /**
     * 取消(关闭)“设置权限”对话框
     */
    private void cancelPermissionDialog() {
        // The null guard makes a repeated call harmless. Clearing the field means the next denial
        // builds a fresh dialog.
        if (mPermissionDialog != null) {
            mPermissionDialog.cancel();
            mPermissionDialog = null;
        }
    }

    /**
     * 有权限被拒绝或二次校验失败时, 显示“设置权限”对话框
     */
    private void HandleHasPermissioinDismiss() {
        showSystemPermissionsSettingDialog(this.activity, this.strSettingButtonText, this.strCannelButtonText, this.strMessageTxt);
    }

    /**
     * 显示“设置权限”对话框
     *
     * @param activity 当前activity
     */
    private void showSystemPermissionsSettingDialog(final Activity activity, String settingButtonText, String cancelButtonText, String messageText) {
        final String mPackName = activity.getPackageName();
        if (mPermissionDialog == null) {
            // setCancelable(false) stops the back key and outside taps from dismissing the dialog,
            // so the user must press a button.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setMessage(messageText)
                    .setCancelable(false)
                    .setPositiveButton(settingButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();
                            // A "package:<name>" URI makes ACTION_APPLICATION_DETAILS_SETTINGS
                            // open this app's own details page.
                            Uri packageURI = Uri.parse("package:" + mPackName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            // The hook runs before the settings activity starts.
                            totalPermissionsResult.BeforeShowSystemPermissionsSettingDialog();
                            activity.startActivity(intent);
                        }
                    });
            // With null or empty cancel text there is no negative button, so the settings button
            // is the only way to close the dialog.
            if (!StringHelper.IsNullOrEmpty(cancelButtonText)) {
                builder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelPermissionDialog();
                        totalPermissionsResult.AfterAnyPermissonsForbit(); // 调用权限拒绝方法
                    }
                });
            }
            mPermissionDialog = builder.create();
        }
        mPermissionDialog.show();

        // The window size and position are set after show().
        Window dialogWindow = mPermissionDialog.getWindow();
        Display d = activity.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // For example, a 1080-pixel-wide screen gives 1026 after the int cast truncates.
        p.width = (int) (d.getWidth() * 0.95); // 宽度设置为屏幕的0.95
        p.gravity = Gravity.CENTER; // 窗口居中显示
        dialogWindow.setAttributes(p);
    }

    /**
     * Callbacks from the settings dialog and from the end of the permission flow. Exactly one of
     * AfterAllPermissonsPass or the dialog follows each finished check.
     */
    public interface ITotalPermissionsResult {
        /**
         * 用户在“设置权限”对话框中点击取消按钮时调用
         */
        void AfterAnyPermissonsForbit();

        /**
         * 打开系统的设置界面之前, 回调此方法
         */
        void BeforeShowSystemPermissionsSettingDialog();

        /**
         * 当最终所有的权限都通过之后, 可能需要修改一些逻辑上的校验信息
         *
         * 相当于二次校验, 一般情况下, 不用实现任何逻辑
         *
         * - [当全部的权限都通过之后]
         */
        void ReVerifyPermissons() throws Exception;

        /**
         * 当所有的权限都通过之后的流程控制
         * - [成功通过所有的权限验证]
         */
        void AfterAllPermissonsPass();
    }
}
