/*
 * Runs the app's startup as a chain of numbered steps: an optional debug console, a
 * temp-activation request whose reply is only logged, a privacy-consent dialog, a
 * storage-permission grab, launch-intent shortcut handling and a loader fragment. Most steps call
 * the next one directly. S8 is the only place bStrapLoaderOver becomes true, and nothing in this
 * class calls it. A Handler loop starts along with the splash image and checks every 200 ms. It
 * forwards to the subclass's activity once a minimum wait has passed, the channel SDK is ready,
 * and both the permission step and the loader have finished. Subclasses supply the forward class,
 * the splash background, the readiness check and two hooks.
 */
package com.telvetro.ace;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.telvetro.acesdk.R;
import com.telvetro.jean.DateHelper;
import com.telvetro.jean.Do;
import com.telvetro.jean.FileHelper;
import com.telvetro.jean.StringHelper;
import com.telvetro.jean.android.ApplicationHelper;
import com.telvetro.jean.android.BrowserHelper;
import com.telvetro.jean.android.LocaleHelper;
import com.telvetro.jean.android.PermissionUtils;
import com.telvetro.jean.android.ResourcesHelper;
import com.telvetro.logger.L;
import com.telvetro.lowsdk.LowSdkEnvir;
import com.telvetro.lowsdk.LowSdkStrapSlnHelper;
import com.telvetro.patch.Patch_ClubDir;
import com.telvetro.support.ClubHelper;
import com.telvetro.support.TempActiveHelper;

import java.io.File;

public abstract class AceSplashActivityAbstract extends FragmentActivity {
    private static final String TAG = "AceSplashActivityAbstract";

    private static final long PERMISSION_OK_OR_FIRST_STARTUP_TSMS = 0L;

    /**
     * Name of the file that ReVerify writes inside the external-storage temp directory.
     */
    private static final String REVERIFY_PERMISSION_FILE_NAME = "reverify_permission.txt";

    /**
     * The loop never forwards sooner than SH_MIN_WAIT_MS after the handler was created, and it
     * re-checks every SH_LOOP_INTERVAL_MS; SH_DUMMUY_WHAT is its only message code.
     */
    private static final long SH_MIN_WAIT_MS = 1000;
    private static final int SH_DUMMUY_WHAT = 1000;
    private static final long SH_LOOP_INTERVAL_MS = 200;

    private static final int PERMISSION_REQUEST_CODE = 100;

    /**
     * Static, so the debug console is shown at most once per process; a later splash instance goes
     * straight on to S2.
     */
    private static boolean bHasStartStrapConsoleFragment = false;
    private StrapConsoleFragment strapConsoleFragment;

    private StrapLoaderFragment strapLoaderFragment;

    /**
     * The polling loop runs on the thread that constructs the activity. lCreateTsms is set when
     * the activity instance is built, not when ShowSplash first posts.
     */
    private Handler mSplashHandler = new Handler(){
        private long lCreateTsms = DateHelper.getCurUtcMs();

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // All three gates must hold on the same tick. If any one fails, control falls through
            // to re-post, so the loop runs until it forwards or onDestroy removes the message.
            if (DateHelper.getCurUtcMs() - this.lCreateTsms >= SH_MIN_WAIT_MS) {
                if (true == IsChannelSdkAsyncInitReady()) {
                    if(bGrabPermissionOver && bStrapLoaderOver) {
                        S9_StartForwardActivity_AndFinishThis();
                        return;
                    }
                }
            }
            // Re-posting the single message code keeps exactly one pending tick per loop.
            this.sendEmptyMessageDelayed(SH_DUMMUY_WHAT, SH_LOOP_INTERVAL_MS);
        }
    };

    /**
     * Polled on every loop tick after the minimum wait, so it should be cheap and must not block.
     */
    protected abstract boolean IsChannelSdkAsyncInitReady();

    /**
     * Set only by S5, whichever way the permission step ends: granted, skipped or refused.
     */
    private boolean bGrabPermissionOver = false;

    /**
     * Final step: reached from the loop when all gates pass, or from S5 when a forward has already
     * happened in this process.
     */
    private void S9_StartForwardActivity_AndFinishThis()
    {
        L.d(TAG, "S9_StartForwardActivity_AndFinishThis");
        Class<?> clsForwardActivity = GetForwardActivityClass();
        Intent intMain = new Intent(this, clsForwardActivity);
        // The static flag is set before starting, so later splash instances skip the loader and
        // forward right after the permission step.
        bHasStartForwardActivity = true;
        this.startActivity(intMain);
        this.finish();
    }

    protected abstract <T extends Activity> Class<T> GetForwardActivityClass();

    /**
     * The constants' names, through toString, are the shared-preference keys, so renaming a
     * constant loses its stored value.
     */
    enum EnSharedPrefsKey
    {
        SELECTED_DOMAIN_ENTRY,
        PRIVACY_AGREE_OK,
        /**
         * Holds 0 after a grant or pass, and the failure time in UTC ms after a failed grab;
         * AsyncGrabPermission uses it to space out retries.
         */
        LAST_GRAB_PERMISSION_FAIL_TSMS,
    }

    /**
     * Final and only logs before delegating, so subclasses cannot hook this variant.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        L.i(TAG, "onCreate(Bundle savedInstanceState, PersistableBundle persistentState)");
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * Final so that subclasses cannot bypass the application-type check or the start of the
     * workflow.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        L.i(TAG, "onCreate()");

        AceApplicationAbstract.CheckDerivedClassFixedName(this.getClass());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ace_splash);
        Application app = this.getApplication();
        // The workflow depends on the application deriving from AceApplicationAbstract; any other
        // type stops startup with an exception.
        if (!(app instanceof AceApplicationAbstract)) {
            throw new RuntimeException("must extends from AceApplicationAbstract");
        }
        try {
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            L.i(TAG, "--------------------------------------------------------------------------------------------");
            L.i(TAG, "PackageName: " + this.getPackageName() + ", VersionName: " + info.versionName);
            L.i(TAG, "--------------------------------------------------------------------------------------------");
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        // Everything after this point runs through the S-step chain.
        StartUpWorkflow();
    }

    private void StartUpWorkflow() {
        S1_StartStrapConsole();
    }

    /**
     * The console is shown only when a debug console is requested and has not yet been shown in
     * this process. In that case this method stops here without calling S2.
     */
    private void S1_StartStrapConsole() {
        L.d(TAG, "S1_StartStrapConsole");
        if (true == LowSdkStrapSlnHelper.IsNeedEnterDebugConsole()) {
            if(false == bHasStartStrapConsoleFragment) {
                L.d(TAG, "bHasStartStrapConsoleFragment == false");
                bHasStartStrapConsoleFragment = true;
                strapConsoleFragment = StrapConsoleFragment.newInstance();
                getFragmentManager().beginTransaction()
                        .replace(R.id.ace_splash_fgmContainer, strapConsoleFragment)
                        .commitAllowingStateLoss();
            }
            else {
                L.d(TAG, "Not start strapConsoleFragment");
                S2_SubmitTempAcitive();
            }
        } else {
            S2_SubmitTempAcitive();
        }
    }

    /**
     * Package-private entry point that continues the chain past the console; S1 calls it directly
     * when no console is shown.
     */
    void S2_SubmitTempAcitive() {
        L.d(TAG, "S2_SubmitTempAcitive");
        Patch_ClubDir.Do();

        // Removes the console fragment if this instance created one. It is null when S1 skipped
        // the console.
        if(strapConsoleFragment != null) {
            getFragmentManager().beginTransaction().remove(strapConsoleFragment).commitAllowingStateLoss();
        }
        // The request runs without being awaited, so the splash continues whatever the reply.
        SendReqTempActivity();
        // Shows the background and starts the polling loop, so the minimum wait overlaps with
        // consent and permission.
        ShowSplash();
        S3_CheckPrivacyAgreement();
    }

    private void SendReqTempActivity(){
        HttpCmd.ReqTempActive reqTempActive = new HttpCmd.ReqTempActive();
        reqTempActive.os = ApplicationHelper.getOsLabel();
        reqTempActive.model = ApplicationHelper.getModelLabel();
        reqTempActive.buildTimeVersion = LowSdkEnvir.Product.getRec().BuildTimeVersion;
        reqTempActive.jointChannelExpress = LowSdkEnvir.Joint.getRec().GetJointChannelExpress();
        reqTempActive.tempActiveId = TempActiveHelper.GetTempActiveId();

        // A stored domain choice wins; a null or empty value falls back to the product's implied
        // domain.
        String strSelectedDomainId = AceUtils.GetSharedPrefs_WithDes(EnSharedPrefsKey.SELECTED_DOMAIN_ENTRY.toString());
        if(true == StringHelper.IsNullOrEmpty( strSelectedDomainId )) {
            strSelectedDomainId = LowSdkEnvir.Product.getRec().ImplyDomainId;
        }

        // With root R and domain d1, the URL is R/d1/ followed by the command name.
        String strUrl = LowSdkEnvir.Product.getRec().GetPortForwardRootUrl()
                + "/"
                + strSelectedDomainId
                + "/"
                + HttpCmd.HTTP_CMD_ReqTempActive;
        HttpCmd.Post(strUrl
                , reqTempActive
                , HttpCmd.AckTempActive.class
                , new Do.V1<HttpCmd.AckTempActive>() {
                    @Override
                    public void Do(HttpCmd.AckTempActive ackTempActive) {

                        // A null reply is ignored. Only the ret field of a real reply is logged.
                        if(ackTempActive == null){
                            return;
                        }

                        L.i(TAG,ackTempActive.getClass().getSimpleName()
                         + "." + "ret" + ": "
                         + ackTempActive.ret
                         );
                    }
                }
        );
    }

    /**
     * Agreement is read from shared preferences on each call. Once agreed, the dialog is skipped
     * and S4 runs at once.
     */
    private void S3_CheckPrivacyAgreement() {
        L.d(TAG, "S3_CheckPrivacyAgreement");
        // Tells onResume that the consent check has started, so it can show the dialog again while
        // agreement is still missing.
        bHashCheckPermissionOnceBefore = true;
        // A missing value or anything other than "true" in any letter case parses as false.
        boolean bPrivacyAgreementOK = Boolean.parseBoolean(AceUtils.GetSharedPrefs_WithDes(EnSharedPrefsKey.PRIVACY_AGREE_OK.toString()));
        if (bPrivacyAgreementOK) {
            S4_CheckPermission();
            return;
        }

        // The dialog is built once per activity and shown again on later calls from onResume.
        if (null == dialogPrivacyAgreement) {
            String strPermissionDescAll;
            // The value "oppo" selects a second permission description; any other value, default
            // included, uses the general text.
            switch (AceMdc.C().permission_desc_all_type) {
                default:
                    strPermissionDescAll = ResourcesHelper.GetString_ById(com.telvetro.acesdk.R.string.ace_splash_permission_desc_all);
                    break;

                case "oppo":
                    strPermissionDescAll = ResourcesHelper.GetString_ById(com.telvetro.acesdk.R.string.ace_splash_permission_desc_all_oppo);
                    break;
            }

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AceSplashActivityAbstract.this)
                    .setTitle(com.telvetro.acesdk.R.string.ace_splash_priv_dialog_title)
                    .setMessage(ResourcesHelper.GetString_ById(com.telvetro.acesdk.R.string.ace_splash_priv_dialog_msg_all) + "\n\n" + strPermissionDescAll)
                    .setCancelable(false);

            dialogBuilder.setPositiveButton(com.telvetro.acesdk.R.string.ace_splash_priv_dialog_agree_btn,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Stores agreement before continuing, so later launches and onResume
                            // skip the dialog.
                            AceUtils.SetSharedPrefs_WithDes(EnSharedPrefsKey.PRIVACY_AGREE_OK.toString(), String.valueOf(true));
                            S4_CheckPermission();
                        }
                    });
            dialogBuilder.setNegativeButton(com.telvetro.acesdk.R.string.ace_splash_priv_dialog_refuse_btn,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Refusing shows a short message, finishes the activity and ends the
                            // whole process.
                            Toast.makeText(AceSplashActivityAbstract.this, com.telvetro.acesdk.R.string.ace_splash_priv_dialog_refuse_tips, Toast.LENGTH_SHORT).show();
                            finish();
                            System.exit(0);
                        }
                    });
            dialogBuilder.setNeutralButton(com.telvetro.acesdk.R.string.ace_splash_priv_dialog_detail_btn,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Shows the Chinese agreement page in the Simplified Chinese region
                            // and the English one elsewhere. The current time is appended as the t
                            // parameter, so each open uses a distinct URL.
                            AceMdc.ChannelOpen channelOpen = AceMdc.O();
                            String strPrivacyAgreementUrl =
                                    true == LocaleHelper.IsSimplifiedChineseRegion()
                                            ? channelOpen.privacy_agreement_url
                                            : channelOpen.privacy_agreement_url_en;
                            String strPrivacyAgreementUrlParamed = strPrivacyAgreementUrl + "?t=" + DateHelper.getCurUtcMs();
                            BrowserHelper.OpenUrl(AceSplashActivityAbstract.this, strPrivacyAgreementUrlParamed);
                        }
                    });

            dialogPrivacyAgreement = dialogBuilder.create();
            L.d(TAG, "S3_CheckPrivacyAgreement(): After dialogBuilder.create()");
        }
        // show() must come before the button lookups below, because AlertDialog creates its
        // buttons only when shown.
        dialogPrivacyAgreement.show();

        // Any non-zero setting sizes each of the three buttons to its content width and the full
        // parent height.
        if (0 != AceMdc.C().privacy_dialog_use_wrap_content) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );

            Button btnOK = dialogPrivacyAgreement.getButton(AlertDialog.BUTTON_POSITIVE);
            btnOK.setLayoutParams(layoutParams);

            Button btnRefuse = dialogPrivacyAgreement.getButton(AlertDialog.BUTTON_NEGATIVE);
            btnRefuse.setLayoutParams(layoutParams);

            Button btnDetial = dialogPrivacyAgreement.getButton(AlertDialog.BUTTON_NEUTRAL);
            btnDetial.setLayoutParams(layoutParams);
        }
    }

    protected abstract void AfterAgreePrivacyAgreement();

    /**
     * Runs the subclass's consent hook, then creates the PermissionUtils that
     * onRequestPermissionsResult forwards to. It must exist before any permission result arrives.
     */
    private void S4_CheckPermission() {
        L.d(TAG, "S4_CheckPermission");
        AfterAgreePrivacyAgreement();

        permissionUtils = new PermissionUtils(this);
        AsyncGrabPermission("onCreate()");
    }

    /**
     * Reached once the permission step ends. It hides the permission label and passes the launch
     * intent's action to the shortcut handler.
     */
    private void S5_CheckAceShortAction(){
        L.d(TAG, "S5_CheckAceShortAction");
        bGrabPermissionOver = true;

        TextView tvGrabPermission = findViewById(R.id.ace_splash_tvPermission);
        tvGrabPermission.setVisibility(View.INVISIBLE);
        Intent launcherIntent = this.getIntent();
        L.d(TAG, "S4_CheckPermission().launcherIntent: " + launcherIntent);
        AceShortCutAction.TryHandleActioin(this, launcherIntent.getAction());
        // If a forward has already happened in this process, whether from the shortcut handler or
        // an earlier splash, this skips the hook and the loader and forwards now.
        if (bHasStartForwardActivity) {
            S9_StartForwardActivity_AndFinishThis();
            return;
        }

        AfterGrabPermissionOk();

        S6_StartStrapLoader();
    }

    protected abstract void AfterGrabPermissionOk();

    /**
     * Replaces the container's content with the loader. The loop keeps waiting until S8 marks the
     * loader as done.
     */
    private void S6_StartStrapLoader() {
        L.d(TAG, "S6_StartStrapLoader");
        strapLoaderFragment = StrapLoaderFragment.newInstance();
        getFragmentManager().beginTransaction()
                .replace(R.id.ace_splash_fgmContainer, strapLoaderFragment)
                .commitAllowingStateLoss();
    }

    private boolean bStrapLoaderOver = false;
    /**
     * Package-private completion step: removes the loader fragment and sets the last flag the loop
     * needs.
     */
    void S8_WhenStrapLoaderFragmentOver() {
        L.d(TAG, "S8_WhenStrapLoaderFragmentOver");
        if(strapLoaderFragment != null) {
            getFragmentManager().beginTransaction().remove(strapLoaderFragment).commitAllowingStateLoss();
        }
        bStrapLoaderOver = true;
    }

    private AlertDialog dialogPrivacyAgreement = null;

    private boolean bHashCheckPermissionOnceBefore = false;
    /**
     * Shows the consent dialog again while agreement is missing. It does nothing while a grab is
     * in progress, and it retries the grab after the user returns from system settings.
     */
    @Override
    protected void onResume() {
        super.onResume();
        L.i(TAG, "onResume()");
        boolean bPrivacyAgreementOK = Boolean.parseBoolean(AceUtils.GetSharedPrefs_WithDes(EnSharedPrefsKey.PRIVACY_AGREE_OK.toString()));

        if (bHashCheckPermissionOnceBefore) {
            if (false == bPrivacyAgreementOK) {
                S3_CheckPrivacyAgreement();
                return;
            }
        }
        if (bGrabingPermission) {
            return;
        }
        if (false == bGrabPermissionOver) {
            if (true == bLeaveAppByShowSystemPermissionSetting) {
                bLeaveAppByShowSystemPermissionSetting = false;
                AsyncGrabPermission("onResume()");
            }
        }
    }

    /**
     * A splash that ends without forwarding, for example when the system destroys it, stops its
     * loop here.
     */
    @Override
    protected void onDestroy() {
        mSplashHandler.removeMessages(SH_DUMMUY_WHAT);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Intent backMainIntent = new Intent(Intent.ACTION_MAIN);
        backMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        backMainIntent.addCategory(Intent.CATEGORY_HOME);
        Toast.makeText(this, R.string.ace_splash_running_in_bg, Toast.LENGTH_SHORT).show();
        L.d(TAG, "redirect onBackPressed event to \"go Home\".");
        this.startActivity(backMainIntent);
    }

    private PermissionUtils permissionUtils;
    /**
     * Receives the outcome of each TryGrabPermission call and decides whether to retry or move on
     * to S5.
     */
    private PermissionUtils.IResultListener permissionResultListener =
            new PermissionUtils.IResultListener() {

                @Override
                public void BeforeShowSystemPermissionSettingDialog() {
                    L.i(TAG, "BeforeShowSystemPermissionsSettingDialog()");
                    bGrabingPermission = false;
                    bLeaveAppByShowSystemPermissionSetting = true;
                }

                @Override
                public void AfterResult(int iRequestCode, String strPermissionId, boolean bPassFlag, boolean bUserRefused) {
                    L.i(TAG, "AfterResult(), strPermissionId: " + strPermissionId + ", bPassFlag: " + bPassFlag);
                    bGrabingPermission = false;
                    if (bPassFlag) {
                        AceUtils.SetSharedPrefs_WithDes(EnSharedPrefsKey.LAST_GRAB_PERMISSION_FAIL_TSMS.toString(), String.valueOf(0L));
                    } else {
                        switch (AceMdc.C().must_grab_permission_at_splash_activity) {
                            case PermissionUtils.MUST_GRAB_FALSE:
                                break;

                            case PermissionUtils.MUST_GRAB_TRUE:
                                AsyncGrabPermission("permissionResultListener MUST_GRAB_TRUE");
                                return;

                            default:
                                if (bUserRefused) {
                                    break;
                                } else {
                                    AsyncGrabPermission("permissionResultListener MUST_GRAB_STRONGLY_RECOMMEND");
                                    return;
                                }
                        }
                    }
                    if (false == bPassFlag) {
                        long lFailTsms = DateHelper.getCurUtcMs();
                        AceUtils.SetSharedPrefs_WithDes(EnSharedPrefsKey.LAST_GRAB_PERMISSION_FAIL_TSMS.toString(), String.valueOf(lFailTsms));
                    }
                    S5_CheckAceShortAction();
                }

                @Override
                public void ReVerify() throws Exception {
                    String strExtraInfo = ApplicationHelper.getAndroidId()
                            + ", " + DateHelper.getCurUtcMs()
                            ;
                    String strTempDir = ClubHelper.GetTempDir(ClubHelper.Type.EXTERNAL_STORAGE);
                    File dirTemp = new File(strTempDir);
                    if (false == dirTemp.exists()) {
                        dirTemp.mkdirs();
                    }
                    File fileReverify = new File(strTempDir + "/" + REVERIFY_PERMISSION_FILE_NAME);
                    FileHelper.WriteAllText_Utf8(fileReverify, strExtraInfo);
                }


                private void QuitApp() {
                    Toast.makeText(AceSplashActivityAbstract.this, PermissionUi_GetExitWarningToastText(), Toast.LENGTH_SHORT).show();
                    finish();
                    bGrabingPermission = false;
                }

            };

    private boolean bLeaveAppByShowSystemPermissionSetting = false;
    private boolean bGrabingPermission = false;
    /**
     * Requests WRITE_EXTERNAL_STORAGE only when it is missing and enough time has passed since the
     * last failure. In every other case it goes straight to S5.
     */
    private void AsyncGrabPermission(String strGrabReason) {
        L.i(TAG, "strGrabReason: " + strGrabReason);

        // When the file-system directory needs no permission, the whole grab is skipped.
        if (ClubHelper.IsFsDirPermissionFree()) {
            L.i(TAG, "AsyncGrabPermission(): Permission Free");
            S5_CheckAceShortAction();
            return;
        }

        bGrabingPermission = true;

        long lLastGrapPermissionFailTsms;
        try {
            String strLastGrabPermissionFailTsms = AceUtils.GetSharedPrefs_WithDes(
                    EnSharedPrefsKey.LAST_GRAB_PERMISSION_FAIL_TSMS.toString());
            lLastGrapPermissionFailTsms = Long.parseLong(strLastGrabPermissionFailTsms);
        } catch (NumberFormatException | NullPointerException e) {
            lLastGrapPermissionFailTsms = DateHelper.getCurUtcMs()
                    - (AceMdc.C().retry_grab_permission_interval_sec * 1000L)
                    + (AceMdc.C().retry_grab_permission_delay_sec * 1000L);
            AceUtils.SetSharedPrefs_WithDes(EnSharedPrefsKey.LAST_GRAB_PERMISSION_FAIL_TSMS.toString(), String.valueOf(lLastGrapPermissionFailTsms));
        }

        boolean bWriteExternalPermissionOK = permissionUtils.CheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (false == bWriteExternalPermissionOK) {
            // Inside the retry interval, no request is made and control falls through to S5
            // without the permission.
            if ((DateHelper.getCurUtcMs() - lLastGrapPermissionFailTsms) >= (AceMdc.C().retry_grab_permission_interval_sec * 1000L)) {
                permissionUtils.TryGrabPermission(
                        new PermissionUtils.RequestInfo(PERMISSION_REQUEST_CODE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                permissionResultListener,
                                AceMdc.C().must_grab_permission_at_splash_activity,
                                PermissionUi_GetDialogGotoSettingButtonText(),
                                PermissionUi_GetDialogRetryButtonText(),
                                PermissionUi_GetDialogRefuseButtonText(),
                                PermissionUi_GetDialogMustMessageText(),
                                PermissionUi_GetDialogStrongRecommendMessageText()
                        ));
                return;
            }
        }
        else {
            // A permission that is already granted clears the stored failure time.
            AceUtils.SetSharedPrefs_WithDes(EnSharedPrefsKey.LAST_GRAB_PERMISSION_FAIL_TSMS.toString(), String.valueOf(0L));
        }
        S5_CheckAceShortAction();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes results on so that PermissionUtils can call back into permissionResultListener.
        permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * A negative resource id selects the default background; 0 is passed on unchanged.
     */
    private void ShowSplash() {
        int iSplashBgResId = GetSplashBgResId();
        if (0 > iSplashBgResId) {
            iSplashBgResId = R.drawable.ace_splash_default_bg;
        }
        LinearLayout splashLayout = findViewById(R.id.splash_layout);
        splashLayout.setBackgroundResource(iSplashBgResId);

        // Starts the forwarding loop with its first tick.
        mSplashHandler.sendEmptyMessage(SH_DUMMUY_WHAT);
    }
    protected abstract int GetSplashBgResId();


    private String PermissionUi_GetDialogGotoSettingButtonText() {
        return this.getResources().getString(R.string.ace_splash_permission_go_to_setting);
    }

    private String PermissionUi_GetDialogRetryButtonText() {
        return this.getResources().getString(R.string.ace_splash_permission_retry);
    }

    private String PermissionUi_GetDialogRefuseButtonText() {
        return this.getResources().getString(R.string.ace_splash_permission_refuse);
    }

    /**
     * Appends the storage-permission description after a blank line; the strong-recommend text
     * below is built the same way.
     */
    private String PermissionUi_GetDialogMustMessageText() {
        String strDialogMustMessageText =
                this.getResources().getString(R.string.ace_splash_permission_dialog_must_message)
                        + "\n\n"
                        + this.getResources().getString(R.string.ace_splash_permission_desc_storage);

        return strDialogMustMessageText;
    }

    private String PermissionUi_GetDialogStrongRecommendMessageText() {
        String strDialogStrongRecommendMessageText =
                this.getResources().getString(R.string.ace_splash_permission_dialog_strong_recommend_message)
                        + "\n\n"
                        + this.getResources().getString(R.string.ace_splash_permission_desc_storage);

        return strDialogStrongRecommendMessageText;
    }

    private String PermissionUi_GetExitWarningToastText() {
        return this.getResources().getString(R.string.ace_splash_permission_exit_message);
    }

//#region ShortCutAction

    public static String MakeActionPrefix() {
        // With JointProductId "p1" and JointChannelId "c2" the prefix is "com.telvetro.p1.c2.".
        String strMakeActionPrefix = "com.telvetro." + LowSdkEnvir.Joint.getRec().JointProductId // 使用联运的 productID
                + "." + LowSdkEnvir.Joint.getRec().JointChannelId // 当前渠道
                + ".";
        return strMakeActionPrefix;
    }

    /**
     * For example, suffix "open" gives "com.telvetro.p1.c2.open".
     */
    public static String MakeFullAction(String actionSuffix) {
        String strFullAction = AceSplashActivityAbstract.MakeActionPrefix() + actionSuffix;
        return strFullAction;
    }
    /**
     * Static, so the flag persists across splash instances for the life of the process.
     */
    private static boolean bHasStartForwardActivity = false;

//#endregion ShortCutAction

}
