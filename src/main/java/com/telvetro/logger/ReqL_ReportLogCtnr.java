/*
 * Carries the JSON request body for one report: app identity, the trace key, device build fields
 * and the flushed log lines.
 */
package com.telvetro.logger;

import java.util.ArrayList;
import java.util.TreeMap;

class ReqL_ReportLogCtnr {

    public String package_name;
    public String version_name;
    public int version_code;
    public String log_ctnr_key;

    public TreeMap<String, String> build_info_map = new TreeMap<>();

    public ArrayList<String> log_list = new ArrayList<>();
}
