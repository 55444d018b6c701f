/*
 * Keeps pay requests and channel orders for the logged-in channel user in two PrefsMap stores and
 * posts each order to the joint pay callback URL. PutRequire stores a request per fancy id. When
 * the channel reports an order, TransformRequire_ToOrder_AndFlush pops the newest request for that
 * id, wraps it with the channel order id and info, then stores and sends it. An order leaves the
 * store only after the server answers success, so FlushAllOrder can resend whatever is still
 * pending.
 */
package com.telvetro.ace;

import com.telvetro.jean.DesUtil;
import com.telvetro.jean.Do;
import com.telvetro.jean.HttpClientHelper;
import com.telvetro.jean.StringHelper;
import com.telvetro.jean.android.PrefsMap;
import com.telvetro.logger.L;
import com.telvetro.lowsdk.LowSdkStrapSlnHelper;
import com.google.gson.Gson;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AceEspn {
    private static final String TAG = AceEspn.class.getSimpleName();

    private static final String ESPN_API_URL_TEMPLATE = "{0}:{1}/";
    /**
     * Store names carry the strap solution index and the channel user id, so index 2 and user u9
     * give ace_espn2_request_2_u9, separate from every other user.
     */
    private static final String REQUEST_PREFS_FILE_NAME_TEMPLATE = "ace_espn2_request_%d_%s";
    private static final String ORDER_PREFS_FILE_NAME_TEMPLATE = "ace_espn2_order_%d_%s";

    private static final int HTTP_TIME_OUT_SEC = 6;

    private AceMainActivityAbstract mainActivity;

    private PrefsMap<ReqPayHistory> requestListMap;
    private PrefsMap<Order> orderMap;


    public AceEspn(AceMainActivityAbstract activity) {
        mainActivity = activity;

        int nLowSdkStrapSlnIndex = LowSdkStrapSlnHelper.GetOrReadIndex();
        String strChannelUserId = mainActivity.getChannelUserId();
        // The user id is part of the store names, so construction before login is refused with an
        // exception.
        if (true == StringHelper.IsNullOrEmpty(strChannelUserId)) {
            throw new RuntimeException("在Login成功之后创建" + getClass().getSimpleName());
        }

        String strRequestPrefsFileName = String.format(REQUEST_PREFS_FILE_NAME_TEMPLATE, nLowSdkStrapSlnIndex, strChannelUserId);
        String strOrderPrefsFileName = String.format(ORDER_PREFS_FILE_NAME_TEMPLATE, nLowSdkStrapSlnIndex, strChannelUserId);

        requestListMap = new PrefsMap<>(strRequestPrefsFileName, ReqPayHistory.class);
        orderMap = new PrefsMap<>(strOrderPrefsFileName, Order.class);
    }

    /**
     * An unknown id yields a fresh empty history instead of null; it is only written to the store
     * when a caller puts it back.
     */
    private ReqPayHistory getRequireHistory(String fancyId) {
        ReqPayHistory history = requestListMap.Get(fancyId);
        if (null == history) {
            history = new ReqPayHistory();
        }
        return history;
    }

    public void PutRequire(AceCmd.ReqPay requirePay) {
        ReqPayHistory requireHistory = getRequireHistory(requirePay.fancy_id);
        // Requests for one id act as a stack: the newest goes at the end, and GetRequire and
        // RemoveRequire both use that end.
        requireHistory.list.addLast(requirePay);
        requestListMap.Put(requirePay.fancy_id, requireHistory);
    }

    public AceCmd.ReqPay GetRequire(String fancyId) {
        ReqPayHistory requireHistory = getRequireHistory(fancyId);
        if (requireHistory.list.size() == 0) {
            return null;
        } else {
            return requireHistory.list.getLast();
        }
    }

    private boolean RemoveRequire(String fancyId) {
        ReqPayHistory requireHistory = getRequireHistory(fancyId);
        if (requireHistory.list.size() == 0) {
            return false;
        } else {
            requireHistory.list.removeLast();
            // Writing the shortened history back is what makes the removal persist.
            requestListMap.Put(fancyId, requireHistory);
            return true;
        }
    }

    public boolean TransformRequire_ToOrder_AndFlush(String fancyId, String strChannelOrderId, String strChannelExtInfo, boolean bRetryMode) {
        AceCmd.ReqPay requirePay = GetRequire(fancyId);
        if (null == requirePay) {
            return false;
        }

        {
            // Removing first means a repeated call for the same id uses the next older request, or
            // returns false once none are left.
            RemoveRequire(fancyId);
        }

        {
            Order order = new Order(new Order.ChannelOrder(strChannelOrderId, strChannelExtInfo), requirePay);
            PutAndFlushOrder(order, bRetryMode);
        }

        return true;
    }

    private void PutAndFlushOrder(Order order, boolean bRetryMode) {
        // The order is saved before sending, keyed by channel order id, so it survives a failed
        // post; a later order with the same id replaces it.
        orderMap.Put(order.channel_order.id, order);
        FlushOrder(order.channel_order.id, bRetryMode);
    }

    public Order GetOrder(String strChannelOrderId) {
        return orderMap.Get(strChannelOrderId);
    }

    public void FlushAllOrder() {
        for (String strChannelOrderId : orderMap.GetKeySet()) {
            FlushOrder(strChannelOrderId, true);
        }
    }

    private void FlushOrder(final String strChannelOrderId, final boolean bRetryMode) {
        // The stored order is turned into Gson JSON, encrypted by DesUtil into Base64 text and
        // posted as plain text with a 6 second timeout.
        String strReqText = ToReqText(GetOrder(strChannelOrderId));
        String strUrl = mainActivity.GetJointPayCallBackUrl();

        L.d(TAG, "strUrl: " + strUrl);
        String strEncryptedReqText;
        try {
            strEncryptedReqText = DesUtil.encrypt_FromPlainText_ToEncryptedBase64(strReqText, ESPN_API_URL_TEMPLATE);
        } catch (NoSuchPaddingException | InvalidKeyException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }

        HttpClientHelper.Post_PlainText(strUrl, strEncryptedReqText, new Do.V1<String>() {
            @Override
            public synchronized void Do(String strAckText) {
                // A null ack or any reply other than SUCCESS (compared case-insensitively) leaves
                // the order stored for a later flush.
                if (null != strAckText) {
                    if (true == FromAckText(strAckText)) {
                        // Only a first-time flush reports success to the main activity; retried
                        // orders are removed silently.
                        if (false == bRetryMode) {
                            AceCmd.AckPay ackPay = new AceCmd.AckPay();
                            ackPay.pay_success = true;
                            mainActivity.ReportAckPay(ackPay);
                        }

                        {
                            orderMap.Remove(strChannelOrderId);
                        }
                    }
                }
            }
        }, new HttpClientHelper.ReqOption().ChangeTimeOutMs(HTTP_TIME_OUT_SEC * 1000L));
    }

    private String ToReqText(Order order) {
        return new Gson().toJson(order);
    }

    private boolean FromAckText(String strAckText) {
        if (strAckText.equalsIgnoreCase(RET.SUCCESS.toString())) {
            return true;
        } else {
            return false;
        }
    }

    private enum RET {
        SUCCESS,
        FAIL,
        PENDING,
    }

    static class ReqPayHistory {
        public LinkedList<AceCmd.ReqPay> list;

        public ReqPayHistory() {
            list = new LinkedList<>();
        }
    }

    static class Order {
        public ChannelOrder channel_order;
        public AceCmd.ReqPay req_pay;

        /**
         * No-argument constructors fill nested fields with empty objects, which gives Gson, used
         * here to serialize orders, a constructor to build instances through.
         */
        @Deprecated
        public Order() {
            channel_order = new ChannelOrder();
            req_pay = new AceCmd.ReqPay();
        }

        Order(ChannelOrder channelOrder, AceCmd.ReqPay reqPay) {
            channel_order = channelOrder;
            req_pay = reqPay;
        }

        static class ChannelOrder {
            public String id;
            public String ext_info;

            @Deprecated
            public ChannelOrder() {
            }

            ChannelOrder(String id, String extInfo) {
                this.id = id;
                this.ext_info = extInfo;
            }
        }
    }
}
