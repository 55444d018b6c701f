package com.telvetro.hotgo;

/**
 * One row of check_data_hash.json.
 */
public class CheckHashItem {
    public String pathname;
    public String md5;
    public long size;
}
