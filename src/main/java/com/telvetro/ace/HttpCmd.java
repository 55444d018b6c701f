/*
 * Request and ack bodies for two server commands, and a Post that sends a request through
 * HttpClientHelper.Post_Json and hands the parsed ack to a callback. Post returns the Thread that
 * Post_Json gives back, so a caller can join it or let it run. Ack classes are filled by Gson from
 * the server's JSON, so their field names must match its keys, and fields missing from the answer
 * keep their Java defaults, for example ret stays 0.
 */
package com.telvetro.ace;

import com.telvetro.jean.Do;
import com.telvetro.jean.HttpClientHelper;
import com.telvetro.logger.L;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Commands posted as JSON to the game's servers. The constants are the last path segment of the URL.
 */
public class HttpCmd {
    private static final String TAG = HttpCmd.class.getSimpleName();

    public static final String HTTP_CMD_ReqTempActive = "ReqTempActive";
    public static final String HTTP_CMD_ReqDeviceMsg = "ReqDeviceMsg";

    public static class ReqTempActive {
        public String os;
        public String model;
        public String buildTimeVersion;
        public String jointChannelExpress;
        public String tempActiveId;
    }

    public static class AckTempActive {
        public int ret;
    }

    public static class ReqDeviceMsg {
        public String os;
        public String model;
        public int buildTimeVersionAppCode;
        public int buildTimeVersionDllCode;
        public int runtimeVersionAppCode;
        public int runtimeVersionDllCode;
        public String jointChannelExpress;
        public String deviceId;
        public String tempActiveId;
    }

    public static class AckDeviceMsg {
        public int ret;
        public String formerTempActiveId;
        public boolean reviewSpyFlag;
    }

    /**
     * Same as the five-argument Post with a null request option.
     */
    public static <T> Thread Post(String strUrl, Object req, Class<T> ackCls, Do.V1<T> action) {
        return Post(strUrl, req, ackCls, action, null);
    }

    /**
     * The action runs on the request thread with the parsed ack, or null when the request failed
     * or the answer is no JSON of ackCls.
     */
    public static <T> Thread Post(String strUrl, Object req, final Class<T> ackCls, final Do.V1<T> action,
                                  HttpClientHelper.ReqOption reqOption) {
        return HttpClientHelper.Post_Json(strUrl, req, new Do.V1<String>() {
            @Override
            public void Do(String strAck) {
                // ack stays null for a null answer, and a parse failure is logged and also leaves
                // it null, so the action runs once for every answer Post_Json hands over.
                T ack = null;
                if (null != strAck) {
                    try {
                        // JsonParseException covers JsonSyntaxException, so malformed text ends in
                        // the catch below rather than escaping to the request thread.
                        ack = new Gson().fromJson(strAck, ackCls);
                    } catch (JsonParseException e) {
                        L.w(TAG, "Post().JsonParseException: " + e.getMessage());
                    }
                }
                action.Do(ack);
            }
        }, reqOption);
    }
}
