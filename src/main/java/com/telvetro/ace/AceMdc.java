/*
 * Reads three JSON configs through MetaDataHelper and maps them with Gson, caching each in a
 * static field on first use. O gives the channel agreement links, C gives the channel id and
 * permission settings, and CpConfig maps the product config into the class the caller passes.
 */
package com.telvetro.ace;

import com.telvetro.jean.android.MetaDataHelper;
import com.google.gson.Gson;

// Ace Amazing Meta Data Cofigger
public class AceMdc {
    private static final String CHANENEL_OPEN_JSON_SRC_FN = "mdc_channel_open_json_src";
    private static final String CHANNEL_JSON_SRC_FN = "mdc_channel_json_src";
    private static final String CHANNEL_PRODUCT_CONFIG_JSON_SRC_FN = "mdc_channel_product_config_json_src";


    private static ChannelOpen channelOpenCache;
    private static Channel channelCache;
    private static Object channelProductConfigCache;

    /**
     * If Gson yields null, the cache field stays null and the next call loads again.
     */
    private static <T> T Load(Class<T> cls, String key) {
        String json = MetaDataHelper.GetString_WithAlphabetEndec(key);
        return new Gson().fromJson(json, cls);
    }

    static ChannelOpen O() {
        if (channelOpenCache == null) {
            channelOpenCache = Load(ChannelOpen.class, CHANENEL_OPEN_JSON_SRC_FN);
        }
        return channelOpenCache;
    }

    static Channel C() {
        if (channelCache == null) {
            channelCache = Load(Channel.class, CHANNEL_JSON_SRC_FN);
        }
        return channelCache;
    }

    /**
     * The class passed on the first successful call decides what is cached; every later call
     * returns that same object cast to its own type.
     */
    public static <T> T CpConfig(Class<T> cls) {
        if (channelProductConfigCache == null) {
            channelProductConfigCache = Load(cls, CHANNEL_PRODUCT_CONFIG_JSON_SRC_FN);
        }
        return (T) channelProductConfigCache;
    }


    static class ChannelOpen {
        public String privacy_agreement_url;
        public String user_agreement_url;
        public String privacy_agreement_url_en;
        public String user_agreement_url_en;
    }

    static class Channel {
        public String lowsdk_channel_id;

        public String permission_desc_all_type;
        public int retry_grab_permission_delay_sec;
        public int retry_grab_permission_interval_sec;
        public int must_grab_permission_at_splash_activity;
        public int privacy_dialog_use_wrap_content;
    }
}
