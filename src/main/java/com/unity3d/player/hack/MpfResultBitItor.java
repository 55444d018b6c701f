/*
 * Walks a string as a stream of bits, giving the low eight bits of each character least
 * significant first, then eight false bits for a trailing terminator.
 */
package com.unity3d.player.hack;

import com.unity3d.player.UnityLogger;

import java.util.Iterator;

/** mpf检测结果 比特流 迭代器 */
public class MpfResultBitItor implements Iterator<Boolean> {

    private String strMpfResult;

    private int iCharIndex = 0;
    private int iBitIndex = 0;

    public MpfResultBitItor(String strMpfResult) {
        this.strMpfResult = strMpfResult;
        UnityLogger.d("[HotSo]MpfResultBitItor.strMpfResult: " + this.strMpfResult);
    }


    /**
     * For "A" (length 1), hasNext stays true for 16 calls: 8 bits of 'A', then 8 terminator bits.
     */
    @Override
    public boolean hasNext() {
        // 末尾多迭代一个字符串结束符（8个0比特）
        return iCharIndex < strMpfResult.length() + 1;
    }

    @Override
    public Boolean next() {
        // 取当前字符
        byte cc;
        if(iCharIndex < strMpfResult.length()) {
            // The cast keeps only the low byte, so characters above 0xFF lose their high bits.
            cc = (byte)strMpfResult.charAt(iCharIndex);
        }
        else if( iCharIndex == strMpfResult.length()) {
            // 字符串结束符
            cc = 0;
        }
        else {
            throw new RuntimeException("超出了边界");
        }

        final byte shift_bit = 1;
        // 判断当个比特是否为1
        boolean ret =
                (cc
                        &
                        (byte)(shift_bit << iBitIndex)
                ) != 0;

        // 下个位置
        iBitIndex ++;
        // After bit 7 the iterator moves to the next character; hasNext compares against this
        // index.
        if(iBitIndex > 7) {
            iCharIndex ++;
            iBitIndex = 0;
        }

        // 返回
        return ret;
    }
}
