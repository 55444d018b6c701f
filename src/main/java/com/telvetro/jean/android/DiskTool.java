/*
 * Reads filesystem capacity for a path via StatFs and can report it as JSON with byte counts
 * turned into short unit strings. QueryStorage fills a DiskStatInfo. QueryStorage_AsCompressNumber
 * serializes that with Gson, rewrites each numeric field through MakeCompressNumber, and
 * serializes the resulting map again.
 */
package com.telvetro.jean.android;

import android.os.StatFs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class DiskTool {
    public static class DiskStatInfo {
        public String path;
        public long total_size;
        public long free_size;
        public long available_size;
    }

    /**
     * Output keys are the DiskStatInfo field names. Because the map is a HashMap, key order in the
     * returned JSON is not fixed.
     */
    public static String QueryStorage_AsCompressNumber(String strKey) {
        DiskStatInfo diskStatInfo = QueryStorage(strKey);

        JsonElement jsonElement = new Gson().toJsonTree(diskStatInfo);
        JsonObject jsonObject = jsonElement.getAsJsonObject();

        Map<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            String key = entry.getKey();
            Object value;
            try {
                long size_num = entry.getValue().getAsLong();
                value = MakeCompressNumber(size_num);
            }
            catch (NumberFormatException e) {
                // non-numeric fields such as the path are kept as plain strings
                value = entry.getValue().getAsString();
            }
            map.put(key, value);
        }
        return new Gson().toJson(map);
    }

    /**
     * StatFs is read once, and all three sizes come from that same snapshot, in bytes.
     */
    public static DiskStatInfo QueryStorage(String strPath) {
        StatFs statFs = new StatFs(strPath);

        DiskStatInfo info = new DiskStatInfo();
        info.path = strPath;
        info.total_size = statFs.getTotalBytes();
        info.free_size = statFs.getFreeBytes();
        info.available_size = statFs.getAvailableBytes();
        return info;
    }

    private static final String[] units = { "B", "KB", "MB", "GB", "TB" };
    /**
     * Divides by 1024 while the value is above 1024, stopping at TB. For 1536 bytes: 1536 > 1024
     * gives 1.5 at index 1, so the result is " 1.50 KB" with its leading space. Exactly 1024 fails
     * the test and stays " 1024.00 B".
     */
    public static String MakeCompressNumber(long src_num) {
        float fMakeSrcNum = src_num;
        int iUnitIndex = 0;
        while (fMakeSrcNum > 1024 && iUnitIndex < units.length - 1) {
            fMakeSrcNum = fMakeSrcNum / 1024;
            ++iUnitIndex;
        }
        return String.format(" %.2f %s", fMakeSrcNum, units[iUnitIndex]);
    }
}
