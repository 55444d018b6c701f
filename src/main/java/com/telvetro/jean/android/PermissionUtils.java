/*
 * Runs a single-permission runtime request for an Activity and reports the outcome through an
 * IResultListener. TryGrabPermission answers at once when the permission is held and ReVerify
 * passes. Otherwise it stores the RequestInfo under its request code and asks the system, and the
 * owning Activity must forward onRequestPermissionsResult here so the entry is found and removed.
 * Refusals go to HandlePermissioinForbit, which either reports failure or, in the two must-grab
 * modes, shows a dialog offering the app's settings screen.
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
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.telvetro.jean.StringHelper;

import java.util.Arrays;
import java.util.HashMap;

public class PermissionUtils
{
    /**
     * Values for iMustGrabMode: FALSE reports a refusal straight to AfterResult, while the other
     * two show the settings dialog, and TRUE also hides its refuse button.
     */
    public static final int MUST_GRAB_FALSE = 0;
    public static final int MUST_GRAB_TRUE = 1;
    public static final int MUST_GRAB_STRONGLY_RECOMMEND = 2;

    /**
     * AfterResult gets bPassFlag true only on a grant, and bUserRefused true only when the
     * dialog's refuse button was pressed. BeforeShowSystemPermissionSettingDialog runs just before
     * the settings screen opens, and no AfterResult follows on that path.
     */
    public static interface IResultListener
    {
        void BeforeShowSystemPermissionSettingDialog();
        void ReVerify() throws Exception; // 某些特殊的权限, 需要手动 re-verify 来校正.
        void AfterResult(int iRequestCode, String strPermissionId, boolean bPassFlag, boolean bUserRefused);
    }

    /**
     * The request code keys requestInfoMap and comes back in AfterResult. Which message text is
     * used depends on the mode, and a null or empty refuse or retry text leaves that button out.
     */
    public static class RequestInfo
    {
        private int iRequestCode;
        private String strPermissionId;
        private IResultListener resultListener; // callback listener
        private int iMustGrabMode;
        private String strGotoSettingButtonText;
        private String strRetryButtonText;
        private String strRefuseButtonText;
        private String strMustMessageText;
        private String strStrongRecommendMessageText;

        public RequestInfo(
                int iRequestCode, String strPermissionId, IResultListener resultListener,
                int iMustGrabMode,
                String strGotoSettingButtonText, String strRetryButtonText, String strRefuseButtonText,
                String strMustMessageText,
                String strStrongRecommendMessageText)
        {
            this.iRequestCode = iRequestCode;
            this.strPermissionId = strPermissionId;
            this.resultListener = resultListener;
            this.iMustGrabMode = iMustGrabMode;
            this.strGotoSettingButtonText = strGotoSettingButtonText;
            this.strRetryButtonText = strRetryButtonText;
            this.strRefuseButtonText = strRefuseButtonText;
            this.strMustMessageText = strMustMessageText;
            this.strStrongRecommendMessageText = strStrongRecommendMessageText;
        }

        /**
         * Passes null for every text, so if the dialog is shown its refuse and retry buttons are
         * left out and its message is null.
         */
        public RequestInfo(int iRequestCode, String strPermissionId, IResultListener resultListener, int iMustGrabMode)
        {
            this(iRequestCode, strPermissionId, resultListener, iMustGrabMode, null, null, null, null, null);
        }

        public int getRequestCode() { return iRequestCode; }
        public String getPermissionId() { return strPermissionId; }
    }

    private static final String TAG = PermissionUtils.class.getSimpleName();

    private Activity activity;
    /**
     * Pending requests keyed by request code, held from requestPermissions until the result
     * arrives. A second request with the same code replaces the first.
     */
    private HashMap<Integer, RequestInfo> requestInfoMap = new HashMap<>();
    /**
     * Built once and reused until a button clears it through cancelPermissionDialog.
     */
    private AlertDialog mPermissionDialog;

    public PermissionUtils(Activity activity) {
        this.activity = activity;
    }

    public boolean CheckPermission(String strPermission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // only requires in android v6
            return true;
        }
        int permission = activity.checkSelfPermission(strPermission);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    public synchronized void TryGrabPermission(final RequestInfo info) {
        boolean bYesWeHavePermission = CheckPermission(info.strPermissionId);
        if (bYesWeHavePermission) {
            // 如果权限的校验需要经过比较复杂的校验逻辑来进行, 这里再校验一次, 确保真的有比较好:
            boolean bReVerifyPermissonsOk = true;
            // ReVerify signals failure by throwing. Any exception counts as not granted and takes
            // the same refusal path as a denied request.
            try {
                info.resultListener.ReVerify();
            }
            catch (Exception e) {
                android.util.Log.e(TAG, "ReVerify Fail, message: " + e.getMessage());
                bReVerifyPermissonsOk = false;
            }
            if (bReVerifyPermissonsOk == true) {
                android.util.Log.d(TAG, "AfterResult @ TryGrabPermission, bReVerifyPermissonsOk: " + bReVerifyPermissonsOk);
                info.resultListener.AfterResult(info.iRequestCode, info.strPermissionId, true, false);
            }
            else {
                HandlePermissioinForbit(info);
            }
            return;
        }
        {
            // Stored before asking so the result callback can find it. The permission is sent as a
            // one-element array, which is why the result handler expects exactly one entry.
            requestInfoMap.put(info.iRequestCode, info);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // 有点问题, 这里其实不应该来到这里. 因为上面的 CheckPermission 函数就直接返回了 true
                throw new RuntimeException("不应该来到这里，是在CheckPermission函数里面判断的。");
            } else {
                activity.requestPermissions(Arrays.asList(info.strPermissionId).toArray(new String[0]), info.iRequestCode);
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Codes this instance did not request are ignored, so the Activity may forward every
        // result here.
        if (requestInfoMap.containsKey(requestCode) == false) {
            return;
        }

        if (permissions.length != grantResults.length) {
            throw new RuntimeException("不应该来到这里: permissions.length: " + permissions.length + ", grantResults.length: " + grantResults.length);
        }

        // An interrupted request comes back with both arrays empty, and is answered as not granted.
        if (permissions.length == 0) {
            HandlePermissioinForbit(requestInfoMap.remove(requestCode));
            return;
        }

        if (permissions.length != 1) {
            throw new RuntimeException("不应该来到这里: permissions.length: " + permissions.length);
        }

        // Removing the entry means a repeated result for the same code is ignored by the check
        // above.
        RequestInfo info = requestInfoMap.remove(requestCode);

        boolean bPassFlag = false;
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            bPassFlag = true;
        }

        if (!bPassFlag) {
            HandlePermissioinForbit(info);
        }
        else {
            android.util.Log.d(TAG, "AfterResult @ onRequestPermissionsResult, bPassFlag: " + bPassFlag);
            info.resultListener.AfterResult(info.iRequestCode, info.strPermissionId, true, false);
        }
    }

    /**
     * MUST_GRAB_FALSE reports AfterResult(false, false) at once. Both must-grab modes open the
     * dialog and leave the result to its buttons.
     */
    private void HandlePermissioinForbit(RequestInfo info) {
        if (info.iMustGrabMode != MUST_GRAB_FALSE) {
            showSystemPermissionSettingDialog(info);
        } else {
            info.resultListener.AfterResult(info.iRequestCode, info.strPermissionId, false, false);
        }
    }

    /**
     * When a dialog is already held, it is shown again unchanged, keeping the texts and listener
     * of the request that built it. Otherwise one is built for this request. It is not cancelable,
     * so it closes only through a button.
     */
    private void showSystemPermissionSettingDialog(final RequestInfo requestInfo) {
        final String packageName = activity.getPackageName();
        if (mPermissionDialog == null) {
            String strTipMessage;
            switch (requestInfo.iMustGrabMode) {
                case MUST_GRAB_TRUE:
                    strTipMessage = requestInfo.strMustMessageText;
                    break;
                case MUST_GRAB_STRONGLY_RECOMMEND:
                    strTipMessage = requestInfo.strStrongRecommendMessageText;
                    break;
                // HandlePermissioinForbit never sends MUST_GRAB_FALSE here, so any other mode
                // value ends in this exception.
                default:
                    throw new RuntimeException("不应该来到这里, requestInfo.iMustGrabMode: " + requestInfo.iMustGrabMode);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setMessage(strTipMessage)
                    .setCancelable(false)
                    .setPositiveButton(requestInfo.strGotoSettingButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is closed and cleared before the listener is told, so a
                            // listener that starts a new request gets a fresh dialog.
                            cancelPermissionDialog();
                            // The package: URI points the details settings screen at this app.
                            // Nothing comes back from that screen, so only a later
                            // TryGrabPermission call picks up a grant made there.
                            Uri packageURI = Uri.parse("package:" + packageName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            requestInfo.resultListener.BeforeShowSystemPermissionSettingDialog();
                            activity.startActivity(intent);
                        }
                    });
            // Since only the two must-grab modes arrive here, the refuse button appears only in
            // strong-recommend mode, and it reports bUserRefused as true.
            if (!StringHelper.IsNullOrEmpty(requestInfo.strRefuseButtonText) && requestInfo.iMustGrabMode != MUST_GRAB_TRUE) {
                builder.setNeutralButton(requestInfo.strRefuseButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        cancelPermissionDialog();
                        requestInfo.resultListener.AfterResult(requestInfo.iRequestCode, requestInfo.strPermissionId, false, true);
                    }
                });
            }
            // Retry reports a plain failure, the same as MUST_GRAB_FALSE, leaving the listener to
            // start a new request.
            if (!StringHelper.IsNullOrEmpty(requestInfo.strRetryButtonText)) {
                builder.setNegativeButton(requestInfo.strRetryButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelPermissionDialog();
                        requestInfo.resultListener.AfterResult(requestInfo.iRequestCode, requestInfo.strPermissionId, false, false);
                    }
                });
            }
            mPermissionDialog = builder.create();
        }
        mPermissionDialog.show();

        // Sizing is applied after show(). The width is 95% of the display, so a 1080-pixel display
        // gives (int)(1080 * 0.95) = 1026.
        Window window = mPermissionDialog.getWindow();
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) (display.getWidth() * 0.95);
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
    }

    /**
     * Does nothing when no dialog is held.
     */
    private void cancelPermissionDialog() {
        if (mPermissionDialog != null) {
            mPermissionDialog.cancel();
            mPermissionDialog = null;
        }
    }
}
