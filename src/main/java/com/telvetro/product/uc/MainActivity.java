/*
 * Bridges the base activity's login, logout, exit, pay and role-data requests to the game SDK, and
 * turns the SDK's callbacks back into acknowledgements through the base class's Report methods.
 * onCreate starts SDK initialization and registers two event receivers, one for account events and
 * one for payment events; onDestroy unregisters them. On login success, the session id goes to a
 * server verification call, and the JSON reply decides the reported login result. Payment builds a
 * parameter map from the request, signs it with the configured app key, and hands it to the SDK;
 * the outcome arrives later through the payment receiver.
 */
package com.telvetro.product.uc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.ninegame.gamesdk.util.SignUtil;
import cn.uc.gamesdk.UCGameSdk;

import com.telvetro.ace.AceCmd;
import com.telvetro.ace.AceMainActivityAbstract;
import com.telvetro.ace.AceMdc;
import com.telvetro.jean.Do;
import com.telvetro.jean.HttpClientHelper;
import com.telvetro.logger.L;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AceMainActivityAbstract {
    private static final String TAG = "MainActivity";

    /**
     * Main-looper handler through which the init-success subscriber logs; it is assigned in
     * onCreate.
     */
    private Handler handler;
    SDKEventReceiver receiver = new SDKEventReceiver() {
        @SuppressWarnings("unused")
        @Subscribe(event = 1) private void onInitSucc() {
            handler.post(new Runnable() {
                @Override public void run() {
                    L.i(TAG, "SDKEventKey.ON_INIT_SUCC");
                }
            });
        }

        @SuppressWarnings("unused")
        @Subscribe(event = 2) private void onInitFailed(String data) {
            L.i(TAG, "SDKEventKey.ON_INIT_FAILED");
            // A failed initialization calls init again at once, with no count or delay.
            ucNetworkAndInitUCGameSDK();
        }

        @SuppressWarnings("unused")
        @Subscribe(event = 4) private void onLoginSucc(String sid) {
            L.i(TAG, "SDKEventKey.ON_LOGIN_SUCC, sid: " + sid);
            // The session id is not reported as a login by itself: AsyncVerifySid checks it with
            // the server, and its callback reports the outcome.
            AsyncVerifySid(sid, new Do.V1<AceCmd.AckLogin>() {
                @Override public void Do(AceCmd.AckLogin ackLogin) {
                    ReportAckLogin(ackLogin);
                }
            });
        }

        @SuppressWarnings("unused")
        @Subscribe(event = 5) private void onLoginFailed(String data) {
            L.i(TAG, "SDKEventKey.ON_LOGIN_FAILED, desc: " + data);
            // Only login_success is set; no user fields are filled.
            AceCmd.AckLogin ackLogin = new AceCmd.AckLogin();
            ackLogin.login_success = false;
            ReportAckLogin(ackLogin);
        }

        @SuppressWarnings("unused")
        @Subscribe(event = 13) private void onLogoutSucc() {
            L.i(TAG, "SDKEventKey.ON_LOGOUT_SUCC");
            AceCmd.AckLogout ackLogout = new AceCmd.AckLogout();
            ackLogout.logout_success = true;
            ReportAckLogout(ackLogout);
            // After a reported logout, a new SDK login starts right away.
            ucSdkLogin();
        }

        @SuppressWarnings("unused")
        @Subscribe(event = 14) private void onLogoutFailed() {
            L.i(TAG, "SDKEventKey.ON_LOGOUT_FAILED");
            AceCmd.AckLogout ackLogout = new AceCmd.AckLogout();
            ackLogout.logout_success = false;
            ReportAckLogout(ackLogout);
        }

        @SuppressWarnings("unused")
        @Subscribe(event = 15) private void onExit(String data) {
            L.i(TAG, "SDKEventKey.ON_EXIT_SUCC");
            // The activity is finished before the exit acknowledgement is reported.
            finish();
            AceCmd.AckExit ackExit = new AceCmd.AckExit();
            ackExit.exit_success = true;
            ReportAckExit(ackExit);
        }

        @SuppressWarnings("unused")
        @Subscribe(event = 16) private void onExitCanceled(String data) {
            // A canceled exit reports no acknowledgement.
            L.i(TAG, "SDKEventKey.ON_EXIT_CANCELED， desc: " + data);
        }
    };

    //支付回调
    SDKEventReceiver payReceiver = new SDKEventReceiver() {
        // Reports pay_success true as soon as this order-created event arrives; the user-exit
        // event below reports false.
        @Subscribe(event = 7) private void onCreateOrderSucc(OrderInfo orderInfo) {
            dumpOrderInfo(orderInfo);
            L.i(TAG, "ON_CREATE_ORDER_SUCC");
            AceCmd.AckPay ackPay = new AceCmd.AckPay();
            ackPay.pay_success = true;
            ReportAckPay(ackPay);
        }

        @Subscribe(event = 8) private void onPayUserExit(OrderInfo orderInfo) {
            dumpOrderInfo(orderInfo);
            L.i(TAG, "ON_PAY_USER_EXIT");
            AceCmd.AckPay ackPay = new AceCmd.AckPay();
            ackPay.pay_success = false;
            ReportAckPay(ackPay);
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The init-success subscriber posts through handler, so that handler relies on this
        // assignment having happened by the time its event is delivered.
        ucNetworkAndInitUCGameSDK();
        handler = new Handler(Looper.getMainLooper());
        UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);
        UCGameSdk.defaultSdk().registerSDKEventReceiver(payReceiver);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result runs SDK initialization again, whatever the request and result
        // codes are.
        ucNetworkAndInitUCGameSDK();
    }

    public void ucNetworkAndInitUCGameSDK() {
        ucSdkInit();
    }

    private void ucSdkInit() {
        // 调用SDK的初始化接口
        ParamInfo paramInfo = new ParamInfo();
        // game_id is kept as a string; parseInt throws NumberFormatException if it is not a
        // decimal integer, and nothing here catches that.
        paramInfo.setGameId(Integer.parseInt(AceMdc.CpConfig(CpConfig.class).game_id));
        paramInfo.setOrientation(UCOrientation.PORTRAIT);// 游戏启动横竖屏
        final SDKParams initSDKParams = new SDKParams();
        initSDKParams.put("gameParams", paramInfo);

        try {
            UCGameSdk.defaultSdk().initSdk(MainActivity.this, initSDKParams);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        }
    }

    @Override protected void onDestroy() {
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(payReceiver);
        // Clearing the fields drops this activity's hold on the anonymous receivers, each of which
        // holds a reference back to the activity.
        receiver = null;
        payReceiver = null;
        super.onDestroy();
    }

    @Override protected void OnReqLogin(AceCmd.ReqLogin reqLogin) {
        ucSdkLogin();
    }

    @Override protected void OnReqLogout(AceCmd.ReqLogout reqLogout) {
        ucSdkLogout();
    }

    @Override protected void OnReqExit(AceCmd.ReqExit reqExit) {
        ucSdkExit();
    }

    void ucSdkLogin() {
        try {
            // The SDK exceptions are only printed, so a failed call reports no acknowledgement to
            // the base class.
            UCGameSdk.defaultSdk().login(this, null);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        } catch (AliNotInitException e) {
            e.printStackTrace();
        }
    }

    void ucSdkLogout() {
        try {
            UCGameSdk.defaultSdk().logout(this, null);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        } catch (AliNotInitException e) {
            e.printStackTrace();
        }
    }

    void ucSdkExit() {
        try {
            // This catches any exception, whereas login and logout catch only the two SDK
            // exception types.
            UCGameSdk.defaultSdk().exit(MainActivity.this, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a verify-session request with the game id and sid, signs it, posts it as JSON, and
     * turns the reply into an AckLogin that it passes to ackAction.
     */
    private void AsyncVerifySid(String strSid, final Do.V1<AceCmd.AckLogin> ackAction) {
        SemiCmd.ReqVerifySession reqVerifySession = new SemiCmd.ReqVerifySession();
        reqVerifySession.game.gameId = Integer.parseInt(AceMdc.CpConfig(CpConfig.class).game_id);
        reqVerifySession.data.sid = strSid;
        Map<String, String> params = new HashMap<>();
        params.put("sid", reqVerifySession.data.sid);
        // The signed map holds only the sid, so the game id is not covered by the signature.
        reqVerifySession.sign = SignUtil.sign(params, AceMdc.CpConfig(CpConfig.class).app_key);

        HttpClientHelper.Post_Json("https://sdk.9game.cn/cp/account.verifySession", reqVerifySession, new Do.V1<String>() {
            @SuppressWarnings("ConstantConditions")
            @Override public void Do(String strRsp) {
                AceCmd.AckLogin ackLogin = new AceCmd.AckLogin();
                if (strRsp == null) {
                    // A null reply is reported as a failed login with no user fields set.
                    ackLogin.login_success = false;
                } else {
                    SemiCmd.AckVerifySession ack = new Gson().fromJson(strRsp, SemiCmd.AckVerifySession.class);
                    // Success requires state.code 1. The token is set from the sid even on
                    // failure, but accountId and nickName are copied only on success; for example,
                    // code 1 fills all three fields.
                    ackLogin.login_success = (ack.state.code == 1);
                    ackLogin.userinfo.channel_token = strSid;
                    if (ackLogin.login_success) {
                        ackLogin.userinfo.channel_user_id = ack.data.accountId;
                        ackLogin.userinfo.channel_user_show_name = ack.data.nickName;
                    }
                }
                ackAction.Do(ackLogin);
            }
        });
    }

    @Override protected void AsyncBuildFancyShowInfoList(List<String> fancyIdList, Do.V1<List<FancyShowInfo>> callback) {
        // No show info is built: the callback gets null at once.
        callback.Do(null);
    }

    @Override protected void OnReqPay(AceCmd.ReqPay reqPay) {
        String channelUid = getChannelUserId();
        // isEmpty treats null and "" alike, and either one sends control to the immediate failure
        // branch.
        if (!TextUtils.isEmpty(channelUid)) {
            //获取支付sign
            String callbackInfo = reqPay.call_back_info;
            String callbackUrl = GetJointPayCallBackUrl();
            Map<String, String> jointPayParameters = new HashMap<>();
            jointPayParameters.put("callbackInfo", callbackInfo);                                   //游戏方自定义参数，必填
            jointPayParameters.put("notifyUrl", callbackUrl);                                       //支付结果的回调地址，必填
            // Pennies become whole units by Math.round: 650 gives 6.5, which rounds to 7; 649
            // gives 6.49, which rounds to 6; 40 gives 0.4, which rounds to 0.
            jointPayParameters.put("amount", String.valueOf(Math.round(reqPay.item_total_price_penny / 100f)));   //支付金额，必填，请使用整数，单位为元
            // cpOrderId reuses call_back_info, so it carries the same value as callbackInfo.
            jointPayParameters.put("cpOrderId", reqPay.call_back_info);                             //cp的订单号，可选
            jointPayParameters.put("accountId", channelUid);                                         //ucid，可选
            jointPayParameters.put("signType", "MD5");                                              //签名算法，必填

            SDKParams sdkParams = new SDKParams();
            Map<String, Object> payParmsMap = new HashMap<>();
            payParmsMap.putAll(jointPayParameters);
            sdkParams.putAll(payParmsMap);

            // The signature covers exactly the entries just copied into sdkParams; sign itself is
            // added afterwards and is not part of what it signs.
            String sign = SignUtil.sign(jointPayParameters, AceMdc.CpConfig(CpConfig.class).app_key);//构成支付参数
            sdkParams.put("sign", sign);
            try {
                // If starting the pay throws, failure is reported at once; otherwise the result
                // comes through payReceiver.
                UCGameSdk.defaultSdk().pay(this, sdkParams);
            } catch (Exception e) {
                e.printStackTrace();
                L.i(TAG, "start pay failed - Exception: " + e.toString());
                AceCmd.AckPay ackPay = new AceCmd.AckPay();
                ackPay.pay_success = false;
                ReportAckPay(ackPay);
            }
        } else {
            // Not logged in to the channel: the pay fails at once.
            AceCmd.AckPay ackPay = new AceCmd.AckPay();
            ackPay.pay_success = false;
            ReportAckPay(ackPay);
        }
    }

    private void dumpOrderInfo(OrderInfo orderInfo) {
        // A null order logs nothing; otherwise the four quoted pairs are appended with no
        // separator between them.
        if (orderInfo != null) {
            StringBuilder dumpOrderStr = new StringBuilder();
            dumpOrderStr.append(String.format("'orderId':'%s'", orderInfo.getOrderId())).append(String.format("'orderAmount':'%s'", orderInfo.getOrderAmount())).append(String.format("'payWay':'%s'", orderInfo.getPayWay()))
                    .append(String.format("'payWayName':'%s'", orderInfo.getPayWayName()));
            L.i(TAG, "callback orderInfo = " + dumpOrderStr);
        }
    }

    @SuppressWarnings("SameParameterValue")
    private String formatDate(long timestamp, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat("", Locale.SIMPLIFIED_CHINESE);
        sdf.applyPattern(format);
        return sdf.format(timestamp);
    }

    @Override protected void OnSubmitRoleData(AceCmd.SubmitRoleData submitRoleData) {
        SDKParams sdkParams = new SDKParams();
        int iRoleId;
        try {
            // Ids that are not decimal ints fall back to String.hashCode: "12345" gives 12345 and
            // "abc" gives 96354. A null id makes hashCode throw NullPointerException out of this
            // method.
            iRoleId = Integer.parseInt(submitRoleData.strRoleId);
        } catch (Exception e) {
            iRoleId = submitRoleData.strRoleId.hashCode();
        }
        sdkParams.put("roleId", String.valueOf(iRoleId));
        sdkParams.put("roleName", submitRoleData.strRoleName);
        sdkParams.put("roleLevel", (long) submitRoleData.iRoleLevel);
        // Integer division turns milliseconds into whole seconds, so 1500 ms becomes 1.
        sdkParams.put("roleCTime", submitRoleData.lRoleCreateTsms / 1000L);
        // The level is widened to long, while the role id and zone id go to the SDK as strings.
        sdkParams.put("zoneId", String.valueOf(submitRoleData.iServerId));
        sdkParams.put("zoneName", submitRoleData.strServerName);
        try {
            UCGameSdk.defaultSdk().submitRoleData(this, sdkParams);
            // This log line runs only when submitRoleData returns without throwing.
            L.i(TAG, "submitData = " + sdkParams);
        } catch (AliNotInitException e) {
            e.printStackTrace();
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both flags return true unconditionally, declaring this channel's exit dialog and logout as
     * supported.
     */
    @Override protected boolean IsChannelSupportExitDialog() {
        return true;
    }

    @Override protected boolean IsChannelSupportLogout() {
        return true;
    }
}
