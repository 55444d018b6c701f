/*
 * Bridges a Unity game to a channel SDK from an abstract Android activity. Unity calls the public
 * Ace_ methods, which store a pending request (login, logout, exit, pay) and pass it to abstract
 * hooks that a subclass implements. The subclass later calls the matching Report method. That
 * method copies fields from the pending request, serialises the acknowledgement to JSON with Gson,
 * sends it to the bound Unity game object through UnitySendMessage, and then clears the pending
 * request. Ace_Bind supplies the game object name used as the message target, and until it is set
 * the back key is swallowed. Other methods turn short permission and settings names into Android
 * ids, forward screenshot and permission results to Unity, and expose storage, preference and
 * app-launch helpers.
 */
package com.telvetro.ace;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Toast;

import com.telvetro.jean.Do;
import com.telvetro.jean.android.AppLifeCycleHelper;
import com.telvetro.jean.android.DiskTool;
import com.telvetro.jean.android.MetaDataHelper;
import com.telvetro.jean.android.PermissionUtils;
import com.telvetro.logger.L;
import com.telvetro.lowsdk.LowSdkEnvir;
import com.telvetro.lowsdk.LowSdkMainActivityAbstract;
import com.telvetro.support.ClubHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ScreenShotHandler.IListener so that the handler created in onCreate, which gets this
 * activity as its listener, can call OnNewScreenShot here.
 */
public abstract class AceMainActivityAbstract extends LowSdkMainActivityAbstract implements ScreenShotHandler.IListener {
    private static final String TAG = AceMainActivityAbstract.class.getSimpleName();
    /**
     * Null until Ace_Bind and again after Ace_UnBind. While it is null the back key is consumed,
     * and every Report method passes this value as the UnitySendMessage target.
     */
    private String strGameObjectName = null;
    private GameConfig gameConfig = null;
    /**
     * Each curCmdReq field holds the one request in flight for its kind. A second call before the
     * ack arrives only logs a warning and overwrites it, so the ack echoes the latest request's
     * data.
     */
    private AceCmd.ReqLogin curCmdReqLogin = null;
    private AceCmd.ReqLogout curCmdReqLogout = null;
    private AceCmd.ReqExit curCmdReqExit = null;
    /**
     * Unity reads this field by polling Ace_GetFancyShowInfoJsonArraySrc rather than by receiving
     * a message.
     */
    private String strFancyShowInfoJsonArraySrc = null; // 如果为null，表示依然处于未准备好的阶段；否则为json array的源码
    private AceCmd.ReqPay curCmdReqPay = null;
    /**
     * Captured from a successful login ack, and cleared when an exit ack reports success or the
     * channel has no exit dialog.
     */
    private String strChannelUserId;
    private String strChannelToken;
    /**
     * Written only by the subclass through SetMeetAntiAddictionCondition and read by Unity through
     * Ace_IsMeetAntiAddictionCondition; it defaults to false.
     */
    private boolean bMeetAntiAddictionCondition = false;
    /**
     * Method names invoked on the bound Unity game object, one for each acknowledgement kind.
     */
    private static final String ACE_ACK_LOGIN_FN = "AceAck_Login";
    private static final String ACE_ACK_LOGOUT_FN = "AceAck_Logout";
    private static final String ACE_ACK_EXIT_FN = "AceAck_Exit";
    private static final String ACE_ACK_PAY_FN = "AceAck_Pay";
    private PermissionUtils permissionUtils;
    /**
     * Type tags passed as the first argument to NtuHelper.SendMessage_ToUnity, so the Unity side
     * can tell screenshot events from permission results.
     */
    private static final String NTU_TYPE_NEW_SCREENSHOT = "NTU_TYPE_NEW_SCREENSHOT";
    private static final String NTU_TYPE_TRY_ASYNC_GRAB_PERMISSION = "NTU_TYPE_TRY_ASYNC_GRAB_PERMISSION";
    private enum EnLowSdkPermission{WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE, RECORD_AUDIO}
    /**
     * Prefix used in both directions: it is added to unknown short ids and stripped from Android
     * ids that have no entry in the map.
     */
    private static final String ANDROID_PERMISSION_PREFIX = "android.permission.";
    private static final String ANDROID_SETTINGS_ACITIVITY_PREFIX = "android.settings.";
    private static HashMap<String, String> lowSdkPermissionMap;

    static {
        // Short id to Android permission id. The same map is scanned in reverse in AfterResult, so
        // each value must stay unique for the reverse lookup to return a single key.
        lowSdkPermissionMap = new HashMap<>();
        lowSdkPermissionMap.put(EnLowSdkPermission.WRITE_EXTERNAL_STORAGE.toString(), "android.permission.WRITE_EXTERNAL_STORAGE");
        lowSdkPermissionMap.put(EnLowSdkPermission.READ_PHONE_STATE.toString(), "android.permission.READ_PHONE_STATE");
        lowSdkPermissionMap.put(EnLowSdkPermission.RECORD_AUDIO.toString(), "android.permission.RECORD_AUDIO");
    }

    private ScreenShotHandler screenShotHandler;
    private static HashMap<String, String> lowsdkOsSettingIdMap;
    private enum EnLowSdkOsSetting{SETTINGS, ACCESSIBILITY_SETTINGS, ADD_ACCOUNT, WIFI_SETTINGS, APN_SETTINGS, APPLICATION_DEVELOPMENT_SETTINGS,
        APPLICATION_SETTINGS, MANAGE_ALL_APPLICATIONS_SETTINGS, MANAGE_APPLICATIONS_SETTINGS, BLUETOOTH_SETTINGS, DATA_ROAMING_SETTINGS,
        DEVICE_INFO_SETTINGS, DISPLAY_SETTINGS, CAST_SETTINGS, INPUT_METHOD_SETTINGS, INPUT_METHOD_SUBTYPE_SETTINGS,
        INTERNAL_STORAGE_SETTINGS, MEMORY_CARD_SETTINGS, LOCALE_SETTINGS, LOCATION_SOURCE_SETTINGS, NETWORK_OPERATOR_SETTINGS,
        NFCSHARING_SETTINGS, NFC_SETTINGS, PRIVACY_SETTINGS, QUICK_LAUNCH_SETTINGS, SEARCH_SETTINGS, SECURITY_SETTINGS, SOUND_SETTINGS,
        SYNC_SETTINGS, USER_DICTIONARY_SETTINGS, WIFI_IP_SETTINGS}

    static {
        // Short id to settings Intent action. Two entries differ from the plain prefix rule:
        // ADD_ACCOUNT maps to ADD_ACCOUNT_SETTINGS, and SEARCH_SETTINGS maps to an android.search
        // action. They must stay in the map because the fallback in Ace_OpenOsSetting would build
        // the wrong action for them.
        lowsdkOsSettingIdMap = new HashMap<>();
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.SETTINGS.toString(), "android.settings.SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.ACCESSIBILITY_SETTINGS.toString(), "android.settings.ACCESSIBILITY_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.ADD_ACCOUNT.toString(), "android.settings.ADD_ACCOUNT_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.WIFI_SETTINGS.toString(), "android.settings.WIFI_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.APN_SETTINGS.toString(), "android.settings.APN_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.APPLICATION_DEVELOPMENT_SETTINGS.toString(), "android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.APPLICATION_SETTINGS.toString(), "android.settings.APPLICATION_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.MANAGE_ALL_APPLICATIONS_SETTINGS.toString(), "android.settings.MANAGE_ALL_APPLICATIONS_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.MANAGE_APPLICATIONS_SETTINGS.toString(), "android.settings.MANAGE_APPLICATIONS_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.BLUETOOTH_SETTINGS.toString(), "android.settings.BLUETOOTH_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.DATA_ROAMING_SETTINGS.toString(), "android.settings.DATA_ROAMING_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.DEVICE_INFO_SETTINGS.toString(), "android.settings.DEVICE_INFO_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.DISPLAY_SETTINGS.toString(), "android.settings.DISPLAY_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.CAST_SETTINGS.toString(), "android.settings.CAST_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.INPUT_METHOD_SETTINGS.toString(), "android.settings.INPUT_METHOD_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.INPUT_METHOD_SUBTYPE_SETTINGS.toString(), "android.settings.INPUT_METHOD_SUBTYPE_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.INTERNAL_STORAGE_SETTINGS.toString(), "android.settings.INTERNAL_STORAGE_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.MEMORY_CARD_SETTINGS.toString(), "android.settings.MEMORY_CARD_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.LOCALE_SETTINGS.toString(), "android.settings.LOCALE_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.LOCATION_SOURCE_SETTINGS.toString(), "android.settings.LOCATION_SOURCE_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.NETWORK_OPERATOR_SETTINGS.toString(), "android.settings.NETWORK_OPERATOR_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.NFCSHARING_SETTINGS.toString(), "android.settings.NFCSHARING_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.NFC_SETTINGS.toString(), "android.settings.NFC_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.PRIVACY_SETTINGS.toString(), "android.settings.PRIVACY_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.QUICK_LAUNCH_SETTINGS.toString(), "android.settings.QUICK_LAUNCH_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.SEARCH_SETTINGS.toString(), "android.search.action.SEARCH_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.SECURITY_SETTINGS.toString(), "android.settings.SECURITY_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.SOUND_SETTINGS.toString(), "android.settings.SOUND_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.SYNC_SETTINGS.toString(), "android.settings.SYNC_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.USER_DICTIONARY_SETTINGS.toString(), "android.settings.USER_DICTIONARY_SETTINGS");
        lowsdkOsSettingIdMap.put(EnLowSdkOsSetting.WIFI_IP_SETTINGS.toString(), "android.settings.WIFI_IP_SETTINGS");
    }

    protected abstract boolean IsChannelSupportExitDialog(); // 渠道是否支持退出询问弹窗
    protected abstract boolean IsChannelSupportLogout(); // 渠道是否支持登出event
    /**
     * The implementation must call do_ with the built list, or with null when building fails.
     * Either way the JSON field stays null until that call arrives.
     */
    protected abstract void AsyncBuildFancyShowInfoList(List<String> fancy_id_list, Do.V1<List<FancyShowInfo>> do_);
    /**
     * Receives the same object stored in curCmdReqLogin. The subclass is expected to finish with
     * ReportAckLogin, which clears that field.
     */
    protected abstract void OnReqLogin(AceCmd.ReqLogin req);
    protected abstract void OnReqLogout(AceCmd.ReqLogout req);
    protected abstract void OnReqPay(AceCmd.ReqPay req);
    protected abstract void OnReqExit(AceCmd.ReqExit req);
    protected abstract void OnSubmitRoleData(AceCmd.SubmitRoleData req);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.i(TAG, "onCreate()");

        // Runs before super.onCreate, so this check on the concrete class comes ahead of any
        // base-class setup.
        AceApplicationAbstract.CheckDerivedClassFixedName(getClass());
        super.onCreate(savedInstanceState);

        L.i(TAG, "Internal DiskStatInfo: " + DiskTool.QueryStorage_AsCompressNumber(Environment.getDataDirectory().getPath())); // 需要注意，该值是动态变化的
        L.i(TAG, "External DiskStatInfo: " + DiskTool.QueryStorage_AsCompressNumber(Environment.getExternalStorageDirectory().getPath())); // 需要注意，该值是动态变化的

        // This activity is passed both as host and as listener. The handler is told about
        // destruction in onDestroy, and permissionUtils must exist before
        // onRequestPermissionsResult can be delivered.
        screenShotHandler = new ScreenShotHandler(this, this);
        permissionUtils = new PermissionUtils(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.i(TAG, "onResume()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, so the base class tears down before the screenshot handler
        // is released.
        screenShotHandler.WhenHostAcitivityDestory();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both the down and up events of the back key return true while unbound, so neither
        // reaches the base activity before Unity has called Ace_Bind.
        if (strGameObjectName == null && keyCode == KeyEvent.KEYCODE_BACK) {
            L.d(TAG, "onKeyDown().Back deny before binding.");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (strGameObjectName == null && keyCode == KeyEvent.KEYCODE_BACK) {
            L.d(TAG, "onKeyUp().Back deny before binding.");
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The integer is taken as an ordinal of ClubHelper.Type, so Unity must use the same enum
     * order. Out-of-range values such as -1, or values().length, log an error and fall back to
     * EXTERNAL_STORAGE.
     */
    public String Ace_GetClubRootDir(int typeIndex) {
        ClubHelper.Type type;
        if (typeIndex>=0 && typeIndex<ClubHelper.Type.values().length){
            type = ClubHelper.Type.values()[typeIndex];
        }else{
            L.e(TAG, "未知的类型: "+typeIndex);
            type = ClubHelper.Type.EXTERNAL_STORAGE;
        }
        return ClubHelper.GetClubRootDir(type);
    }

    public boolean Ace_IsClubPermissionFree() {
        return ClubHelper.IsFsDirPermissionFree();
    }

    /**
     * Calling it again simply replaces the target, so later acknowledgements go to the new game
     * object.
     */
    public void Ace_Bind(String strGameObjectName) {
        L.d(TAG, "Ace_Bind().strGameObjectName: " + strGameObjectName);
        this.strGameObjectName = strGameObjectName;
    }

    public void Ace_UnBind() {
        L.d(TAG, "Ace_UnBind()");
        strGameObjectName = null;
    }

    public String Ace_GetMetaDataString(String strName) {
        return MetaDataHelper.GetString(strName);
    }

    public void Ace_ShowOsToast(final String strMessage) {
        L.d(TAG, "strMessage: " + strMessage);
        // Unity calls from its own thread, which has no looper for the toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AceMainActivityAbstract.this, strMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Paired with Ace_GetSharedPrefs. Both go through the AceUtils _WithDes helpers, so values
     * written here should be read back through that method.
     */
    public void Ace_SetSharedPrefs(String strKey, String strValue) {
        AceUtils.SetSharedPrefs_WithDes(strKey, strValue);
    }

    public String Ace_GetSharedPrefs(String strKey) {
        return AceUtils.GetSharedPrefs_WithDes(strKey);
    }

    public void Ace_RestartThisApp() {
        L.d(TAG, "Ace_RestartThisApp()");
        AppLifeCycleHelper.RestartThisApp();
    }

    /**
     * Returns the helper's result unchanged, so Unity learns whether the launch was attempted
     * successfully.
     */
    public boolean Ace_TryStartExternalApp_ByUri(String strUri) {
        L.d(TAG, "Ace_TryStartExternalApp_ByUri().strUri: " + strUri);
        return AppLifeCycleHelper.TryStartExternalApp_ByUri(this, strUri);
    }

    public void Ace_StartExternalApp_ByPackageName(String strPackageName) {
        L.d(TAG, "Ace_StartExternalApp_ByPackageName().strPackageName: " + strPackageName);
        AppLifeCycleHelper.StartExternalApp_ByPackageName(this, strPackageName);
    }

    public boolean Ace_TryInstallApk(String strApkPathName) {
        L.d(TAG, "Ace_TryInstallApk().strApkPathName: " + strApkPathName);
        return AppLifeCycleHelper.TryInstallApk(this, strApkPathName, "aceFileProvider");
    }

    public boolean Ace_IsAppInstalled(String strPackageName) {
        L.d(TAG, "Ace_IsAppInstalled().strPackageName: " + strPackageName);
        return AppLifeCycleHelper.IsAppInstalled(strPackageName);
    }

    public String Ace_GetDiskStat(String strPath) {
        return DiskTool.QueryStorage_AsCompressNumber(strPath);
    }

    // region 关于gameConfig
    protected GameConfig getGameConfig() {
        return gameConfig;
    }

    public void Ace_SubmitGameConfig(String strGameConfigJson) {
        // Each call replaces the whole config. Gson returns null for null or empty input and
        // throws JsonSyntaxException on malformed JSON. Fields absent from the JSON keep their
        // Java defaults.
        gameConfig = new Gson().fromJson(strGameConfigJson, GameConfig.class);
    }

    protected static class GameConfig {
        public ChannelRec channel_rec;
        public VarRec var_rec;

        public static class ChannelRec {
            /**
             * Because these are ints, a threshold missing from the JSON reads as 0 rather than as
             * "no value". A subclass must therefore treat 0 as unset, or every version would count
             * as reaching it.
             */
            public int review_show_sensitive_art_from_version; // 如果有值，表示处于或者超过了该版本会显示敏感
            public int review_hide_sensitive_menu_from_version; // 如果有值，表示处于或者超过了改版本会隐藏敏感
            public int review_show_anti_addiction_from_version; // 如果有值，表示处于或者超过了改版本会显示防沉迷
            public int review_hide_escape_sandbox_from_version; // 如果有值，表示处于或者超过了改版本会隐藏越狱sandbox
            public int review_hide_five_star_from_version; // 如果有值，表示处于或者超过了改版本会隐藏five star
            public int review_need_check_dpool_forbid_lowsdk_validation_from_version; // 如果有值，表示处于或者超过了改版本需要检测是否被forbid
        }

        /**
         * Has no fields, so Gson skips any keys sent under var_rec.
         */
        public static class VarRec {

        }
    }
    // endregion

    // region 用户登录
    public void Ace_Login(String strCustomParams) {
        L.d(TAG, "Ace_Login().strCustomParams: " + strCustomParams);
        // A repeated login does not abort; the old request is dropped, and a late ack for it will
        // carry the new custom_params.
        if (null != curCmdReqLogin) {
            L.w(TAG, "Ace_Login().Prev Command is not return.");
        }
        curCmdReqLogin = new AceCmd.ReqLogin();
        curCmdReqLogin.custom_params = strCustomParams;
        OnReqLogin(curCmdReqLogin);
    }

    protected String getChannelUserId() {
        return strChannelUserId;
    }

    protected String getChannelToken() {
        return strChannelToken;
    }

    protected void ReportAckLogin(AceCmd.AckLogin ackLogin) {
        // Echoes the request's custom_params back to Unity. The value is null when no login is
        // pending, for example when a subclass reports a login that Unity did not ask for.
        ackLogin.custom_params = null==curCmdReqLogin?null:curCmdReqLogin.custom_params;
        if (ackLogin.login_success) {
            // A successful ack must carry a non-null userinfo, since the joint ids are written
            // into it. The channel credentials are kept here for getChannelUserId and
            // getChannelToken.
            ackLogin.userinfo.joint_channel_id = LowSdkEnvir.Joint.getRec().JointChannelId;
            ackLogin.userinfo.joint_product_id = LowSdkEnvir.Joint.getRec().JointProductId;
            strChannelUserId = ackLogin.userinfo.channel_user_id;
            strChannelToken = ackLogin.userinfo.channel_token;
        }
        String strAckJsonSrc = new Gson().toJson(ackLogin);
        L.d(TAG, "ReportAckLogin().strAckJsonSrc: " + strAckJsonSrc);
        UnityPlayer.UnitySendMessage(strGameObjectName, ACE_ACK_LOGIN_FN, strAckJsonSrc);
        // Cleared only after sending, so custom_params are read from the request before it is
        // released.
        curCmdReqLogin = null;
    }
    // endregion

    // region 用户登出
    public void Ace_Logout(String strCustomParams) {
        L.d(TAG, "Ace_Logout().strCustomParams: " + strCustomParams);
        if (null != curCmdReqLogout) {
            L.w(TAG, "Ace_Logout().Prev Command is not return.");
        }
        curCmdReqLogout = new AceCmd.ReqLogout();
        curCmdReqLogout.custom_params = strCustomParams;
        // When the channel has no logout, a toast is shown on the UI thread and a failed ack is
        // reported right away. That ack clears curCmdReqLogout before this method returns, and
        // OnReqLogout is never called.
        if (!IsChannelSupportLogout()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AceMainActivityAbstract.this, com.telvetro.acesdk.R.string.ace_main_not_support_logout, Toast.LENGTH_SHORT).show();
                }
            });

            AceCmd.AckLogout ackLogout = new AceCmd.AckLogout();
            ackLogout.logout_success = false;
            ReportAckLogout(ackLogout);
        } else {
            OnReqLogout(curCmdReqLogout);
        }
    }

    protected void ReportAckLogout(AceCmd.AckLogout ackLogout) {
        ackLogout.custom_params = null==curCmdReqLogout?null:curCmdReqLogout.custom_params;
        String strAckJsonSrc = new Gson().toJson(ackLogout);
        L.d(TAG, "ReportAckLogout().strAckJsonSrc: " + strAckJsonSrc);
        UnityPlayer.UnitySendMessage(strGameObjectName, ACE_ACK_LOGOUT_FN, strAckJsonSrc);
        curCmdReqLogout = null;
    }
    // endregion

    // region 退出游戏
    public void Ace_Exit() {
        L.d(TAG, "Ace_Exit()");
        if (null != curCmdReqExit) {
            L.w(TAG, "Ace_Exit().Prev Command is not return.");
        }
        // With an exit dialog the subclass handles the request and reports later. Without one, an
        // ack is sent at once and curCmdReqExit is never set.
        if (IsChannelSupportExitDialog()) {
            curCmdReqExit = new AceCmd.ReqExit();
            OnReqExit(curCmdReqExit);
        } else {
            AceCmd.AckExit ackExit = new AceCmd.AckExit();
            ReportAckExit(ackExit);
        }
    }

    protected void ReportAckExit(AceCmd.AckExit ackExit) {
        // Overwrites whatever the subclass set, so this flag always reflects the hook at report
        // time.
        ackExit.channel_support_exit_dialog = IsChannelSupportExitDialog();
        String strAckJsonSrc = new Gson().toJson(ackExit);
        // Credentials are kept only when the channel shows a dialog and the exit did not succeed,
        // for example when the player cancels. With no dialog they are cleared whatever
        // exit_success holds.
        if (ackExit.exit_success || !ackExit.channel_support_exit_dialog) {
            strChannelUserId = null;
            strChannelToken = null;
        }

        L.d(TAG, "ReportAckExit().strAckJsonSrc: " + strAckJsonSrc);
        UnityPlayer.UnitySendMessage(strGameObjectName, ACE_ACK_EXIT_FN, strAckJsonSrc);
        curCmdReqExit = null;
    }
    // endregion

    // region 关于支付
    public void Ace_PrepareFancyShowInfoMap(String strJsonArraySrc) {
        // Expects a JSON array of id strings, so ["a","b"] becomes a two-item list that is passed
        // to the subclass.
        List<String> fancy_id_list = new Gson().fromJson(strJsonArraySrc, new TypeToken<ArrayList<String>>() {
        }.getType());
        // Reset before the async build so that polling returns null, meaning "not ready", until
        // the callback stores a result. Any result from an earlier call is discarded.
        strFancyShowInfoJsonArraySrc = null;
        AsyncBuildFancyShowInfoList(fancy_id_list, new Do.V1<List<FancyShowInfo>>() {
            @Override
            public void Do(List<FancyShowInfo> fancyShowInfoList) {
                if (null == fancyShowInfoList){
                    strFancyShowInfoJsonArraySrc = null;
                }else{
                    // Serialises each FancyShowInfo with its field names as JSON keys, giving an
                    // array of objects that Unity reads through Ace_GetFancyShowInfoJsonArraySrc.
                    strFancyShowInfoJsonArraySrc = new Gson().toJson(fancyShowInfoList);
                }
            }
        });
    }

    /**
     * Null means either that the build is still running or that the subclass reported null.
     */
    public String Ace_GetFancyShowInfoJsonArraySrc() {
        return strFancyShowInfoJsonArraySrc;
    }

    public void Ace_Pay(String strFancyId, int iItemTotalPricePenny, String strItemName, int iItemCount,
                        String strCallBackInfo, String strLowSdkCallBackUrlRoot) {
        L.d(TAG, "Ace_Pay(): strFancyId: " + strFancyId + ", iItemTotalPricePenny: " + iItemTotalPricePenny + ", strItemName: " + strItemName + ", iItemCount: " + iItemCount + ", strCallBackInfo: " + strCallBackInfo + ", strLowSdkCallBackUrlRoot: " + strLowSdkCallBackUrlRoot);
        if (null != curCmdReqPay) {
            L.w(TAG, "Ace_Pay().Prev Command is not return.");
        }
        // The price is an int count of pennies for the whole purchase, not for each item; for
        // example, 3 items at 100 each give 300.
        curCmdReqPay = new AceCmd.ReqPay();
        curCmdReqPay.fancy_id = strFancyId;
        curCmdReqPay.item_total_price_penny = iItemTotalPricePenny;
        curCmdReqPay.item_name = strItemName;
        curCmdReqPay.item_count = iItemCount;
        curCmdReqPay.call_back_info = strCallBackInfo;
        OnReqPay(curCmdReqPay);
    }

    /**
     * Joins four parts with slashes: a root R, then the LowSdkJointId J, JointChannelId C and
     * JointProductId P, giving "R/J/C/P".
     */
    protected String GetJointPayCallBackUrl() {
        return LowSdkEnvir.Domain.getRec().GetInjectionUrl().LogicServerPureHttpUrl
                + "/" + LowSdkEnvir.Joint.getRec().LowSdkJointId
                + "/" + LowSdkEnvir.Joint.getRec().JointChannelId
                + "/" + LowSdkEnvir.Joint.getRec().JointProductId;
    }

    /**
     * Lets the subclass read the pending payment while it talks to the channel; it is null when
     * none is pending.
     */
    protected AceCmd.ReqPay GetCurCmdReqPay() {
        return curCmdReqPay;
    }

    protected void ReportAckPay(AceCmd.AckPay ackPay) {
        // Requires a pending payment, because fancy_id is copied from curCmdReqPay. A report with
        // no pending request would throw NullPointerException.
        ackPay.fancy_id = curCmdReqPay.fancy_id;

        String strAckJsonSrc = new Gson().toJson(ackPay);
        L.d(TAG, "ReportAckPay().strAckJsonSrc: " + strAckJsonSrc);
        UnityPlayer.UnitySendMessage(strGameObjectName, ACE_ACK_PAY_FN, strAckJsonSrc);
        curCmdReqPay = null;
    }
    // endregion

    // region 角色上报
    public void Ace_SubmitRoleData(String strEventId, String strRoleId, String strRoleName, long lRoleCreateTsms, int iRoleLevel, int iServerId, String strServerName, int iGoldRemain, int iVipLevel, String strUnionName) {
        // No pending state and no acknowledgement: the data is copied field by field and passed
        // straight to the subclass.
        AceCmd.SubmitRoleData req = new AceCmd.SubmitRoleData();
        req.strEventId = strEventId;
        req.strRoleId = strRoleId;
        req.strRoleName = strRoleName;
        req.lRoleCreateTsms = lRoleCreateTsms;
        req.iRoleLevel = iRoleLevel;
        req.iServerId = iServerId;
        req.strServerName = strServerName;
        req.iGoldRemain = iGoldRemain;
        req.iVipLevel = iVipLevel;
        req.strUnionName = strUnionName;

        OnSubmitRoleData(req);
    }
    // endregion

    // region 其它辅助
    public boolean Ace_IsMeetAntiAddictionCondition() {
        return bMeetAntiAddictionCondition;
    }

    /**
     * Called by the subclass when its channel decides the condition; Unity only reads the stored
     * value.
     */
    protected void SetMeetAntiAddictionCondition(boolean bMeetAntiAddictionCondition) {
        this.bMeetAntiAddictionCondition = bMeetAntiAddictionCondition;
    }
    // endregion

    // region 截屏回调
    @Override
    public void OnNewScreenShot(String strPath, long lTimestampMs) {
        // Forwards the path and the timestamp, written as a decimal string, under the screenshot
        // type tag.
        NtuHelper.SendMessage_ToUnity(NTU_TYPE_NEW_SCREENSHOT, strPath, String.valueOf(lTimestampMs));
    }
    // endregion

    // region 权限相关设置
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class runs first, then permissionUtils, whose listener turns the result into a
        // Unity message.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        L.d(TAG, "requestCode: " + requestCode + ", permissions: " + new Gson().toJson(permissions) + ", grantResults: " + new Gson().toJson(grantResults));
        permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Turns a short id into an Android permission id: "RECORD_AUDIO" is found in the map, while
     * "CAMERA" becomes "android.permission.CAMERA" through the prefix fallback.
     */
    private String GetLowSdkPermissionId_FromLowSdkPermissionId(String strLowSdkPermissionId) {
        String androidPermissionId = lowSdkPermissionMap.get(strLowSdkPermissionId);
        return null == androidPermissionId ? (ANDROID_PERMISSION_PREFIX + strLowSdkPermissionId) : androidPermissionId;
    }

    /**
     * Shared listener for every permission request started by Ace_TryAsyncGrabPermission.
     */
    private PermissionUtils.IResultListener permissionResultListener = new PermissionUtils.IResultListener() {
        @Override
        public void AfterResult(int iRequestCode, String strPermissionId, boolean bPassFlag, boolean bUserRefused) {
            L.d(TAG, "iRequestCode: " + iRequestCode + ", strPermissionId: " + strPermissionId + ", bPassFlag: " + bPassFlag);
            String lowSdkPermissionId = null;
            // Reverse lookup by linear scan; the map has three entries, so the cost stays small.
            for (HashMap.Entry<String, String> entry : lowSdkPermissionMap.entrySet()) {
                if (entry.getValue().equals(strPermissionId)) {
                    lowSdkPermissionId = entry.getKey();
                    break;
                }
            }
            if (null == lowSdkPermissionId) {
                // Android ids that are not in the map lose their prefix, so
                // "android.permission.CAMERA" is reported as "CAMERA". String.replace removes
                // every occurrence, not just the leading one.
                lowSdkPermissionId = strPermissionId.replace(ANDROID_PERMISSION_PREFIX, "");
            }
            // Unity receives the request code, the short id and "true" or "false" from bPassFlag,
            // all as strings.
            NtuHelper.SendMessage_ToUnity(NTU_TYPE_TRY_ASYNC_GRAB_PERMISSION, String.valueOf(iRequestCode), lowSdkPermissionId, String.valueOf(bPassFlag));

        }

        @Override
        public void BeforeShowSystemPermissionSettingDialog() {

            // Requests from this class pass MUST_GRAB_FALSE; if PermissionUtils does reach this
            // callback, a RuntimeException is thrown.
            throw new RuntimeException("不应该来到这里");
        }

        @Override
        public void ReVerify() throws Exception {
        }
    };

    public void Ace_TryAsyncGrabPermission(int iRequestCode, final String strLowSdkPermissionId) {
        // The request runs on the UI thread, and the outcome arrives later through
        // permissionResultListener, matched by the same request code.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String strAndroidPermissionId = GetLowSdkPermissionId_FromLowSdkPermissionId(strLowSdkPermissionId);
                L.d(TAG, "iRequestCode: " + iRequestCode + ", strAndroidPermissionId: " + strAndroidPermissionId + ", strLowSdkPermissionId: " + strLowSdkPermissionId);
                permissionUtils.TryGrabPermission(new PermissionUtils.RequestInfo(iRequestCode, strAndroidPermissionId, permissionResultListener, PermissionUtils.MUST_GRAB_FALSE));
            }
        });
    }

    /**
     * Checks synchronously on the calling thread, using the same id mapping as the asynchronous
     * request.
     */
    public boolean Ace_CheckPermission(String strLowSdkPermissionId) {
        String androidPermissionId = GetLowSdkPermissionId_FromLowSdkPermissionId(strLowSdkPermissionId);
        return permissionUtils.CheckPermission(androidPermissionId);
    }
    // endregion

    // region 关于打开设置
    public void Ace_OpenOsSetting(final String strLowSdkOsSettingId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unknown short ids fall back to the prefix, so "VPN_SETTINGS" becomes
                // "android.settings.VPN_SETTINGS".
                String strAndroidSettingId = lowsdkOsSettingIdMap.get(strLowSdkOsSettingId);
                if (strAndroidSettingId == null) {
                    strAndroidSettingId = ANDROID_SETTINGS_ACITIVITY_PREFIX + strLowSdkOsSettingId;
                }
                L.d(TAG, "strAndroidSettingId: " + strAndroidSettingId + ", strLowSdkOsSettingId: " + strLowSdkOsSettingId);
                Intent intent = new Intent(strAndroidSettingId);
                // An action that no activity handles only logs a warning.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    L.w(TAG, "Ace_OpenOsSetting: " + e.getMessage());
                }
            }
        });
    }

    public void Ace_OpenAppDetailSetting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A "package:" URI built from this app's own package name makes the details screen
                // open for this app.
                Uri packageURI = Uri.parse("package:" + getPackageName());
                Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                startActivity(settings);
            }
        });
    }
    // endregion

    public static class FancyShowInfo {
        public String currency;
        public String currency_and_price;
        public String fancy_id;
        public long price_micro;
    }
}
