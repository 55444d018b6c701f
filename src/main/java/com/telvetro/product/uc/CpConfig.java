package com.telvetro.product.uc;

/**
 * The channel's product config from the meta-data mdc_channel_product_config_json_src.
 */
public class CpConfig {
    public String game_id;
    public String app_key;
}
