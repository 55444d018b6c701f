package com.telvetro.hotgo;

/**
 * One row of check_variable.json.
 */
public class CheckVarItem {
    public String id;
    public String buildtime_version;
}
