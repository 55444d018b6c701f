/*
 * Plain field holders for the login, logout, exit and pay exchanges with Unity, and for the role
 * data it submits. Each class maps to one JSON object, so renaming a field changes the key the
 * other side must use. The classes have no behaviour: filling, serialising and sending them happen
 * elsewhere.
 */
package com.telvetro.ace;

/**
 * Requests from Unity and the acks sent back to it as JSON. Field names are the JSON keys.
 */
public class AceCmd {
    public static class ReqLogin {
        public String custom_params;
    }

    public static class AckLogin {
        public boolean login_success;
        public String custom_params;
        /**
         * Created up front, so code filling the ack can set userinfo fields without a null check.
         */
        public UserInfo userinfo = new UserInfo();

        public static class UserInfo {
            public String channel_token;
            public String channel_user_id;
            public String channel_user_show_name;
            public String joint_channel_id;
            public String joint_product_id;
        }
    }

    public static class ReqLogout {
        public String custom_params;
    }

    public static class AckLogout {
        public boolean logout_success;
        public String custom_params;
    }

    /**
     * Has no fields: the request itself is the whole message.
     */
    public static class ReqExit {
    }

    public static class AckExit {
        public boolean exit_success;
        public boolean channel_support_exit_dialog;
    }

    public static class ReqPay {
        public String fancy_id;
        public int item_total_price_penny;
        public String item_name;
        public int item_count;
        public String call_back_info;
    }

    public static class AckPay {
        public boolean pay_success;
        public String fancy_id;
    }

    public static class SubmitRoleData {
        public String strEventId;
        public String strRoleId;
        public String strRoleName;
        public long lRoleCreateTsms;
        public int iRoleLevel;
        public int iServerId;
        public String strServerName;
        public int iGoldRemain;
        public int iVipLevel;
        public String strUnionName;
    }
}
