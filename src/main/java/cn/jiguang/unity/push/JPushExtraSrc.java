package cn.jiguang.unity.push;

/**
 * The push extras' source id: 1 opens the splash action, 10 the BBS.
 */
public class JPushExtraSrc {
    private int push_src_id;

    public int getPush_src_id() {
        return push_src_id;
    }
}
