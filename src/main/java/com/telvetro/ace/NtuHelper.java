/*
 * Each call builds a fresh message, serialises it with Gson and passes the text to Unity in one
 * call.
 */
package com.telvetro.ace;

import com.telvetro.logger.L;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

/**
 * Native-to-Unity notices: one UnitySendMessage to a fixed receiver with {type, args} as JSON.
 */
public class NtuHelper {
    private static final String TAG = NtuHelper.class.getSimpleName();

    private static final String NTU_RECEIVER_GAME_OBJECT_NAME = "NtuReceiver";
    private static final String NTU_RECEIVER_METHOD_NAME = "OnNtuMessage";

    private static class NtuMessage {
        public String type;
        public String[] args;
    }

    public static void SendMessage_ToUnity(String strType, String... args) {
        NtuMessage msg = new NtuMessage();
        msg.type = strType;
        // With no varargs, args is an empty array and serialises as []; an explicit null array
        // leaves args out of the JSON.
        msg.args = args;
        String strMsgJsonSrc = new Gson().toJson(msg);
        L.d(TAG, "SendMessage_ToUnity().strMsgJsonSrc: " + strMsgJsonSrc);
        UnityPlayer.UnitySendMessage(NTU_RECEIVER_GAME_OBJECT_NAME, NTU_RECEIVER_METHOD_NAME, strMsgJsonSrc);
    }
}
