package cn.jiguang.unity.push;

/**
 * The push extras of a BBS push: the page to return to.
 */
public class JPushExtraSrc_Bbs {
    private String url;

    public String getUrl() {
        return url;
    }
}
