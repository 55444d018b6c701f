/*
 * Exposes the fixed array {1, 2, 3} with helpers to step an index back and copy a leading slice of
 * it.
 */
package com.unity3d.player.util;

public abstract class IntArrays {


    public static final int[] values = {1, 2, 3};

    public static int previousIndex(int i) {
        if(i==0) throw null;
        return i-1;
    }

    public static int[] copyPrefix(int newSize) {
        int[] newArray = new int[newSize];
        System.arraycopy(IntArrays.values, 0, newArray, 0, newSize);
        return newArray;
    }

}
