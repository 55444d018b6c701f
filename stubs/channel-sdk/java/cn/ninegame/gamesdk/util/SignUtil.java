// Stand-in for the channel SDK's sign helper: md5 hex of the key-sorted "k=v" pairs concatenated, then the key.
package cn.ninegame.gamesdk.util;

import com.telvetro.jean.Md5Helper;

import java.util.Map;
import java.util.TreeMap;

public final class SignUtil {
    public static String sign(Map<String, String> params, String key) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        sb.append(key);
        return Md5Helper.md5(sb.toString());
    }
}
