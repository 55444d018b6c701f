/*
 * Represents a four-part version number, inherit.app.major.dll, with parsing, formatting and
 * ordering. Parse splits a dotted string and the string getters rebuild one. The Op* methods
 * compare versions component by component from left to right, and the less-than forms are derived
 * from greater-than and equality.
 */
package com.telvetro.hotgo;

import com.telvetro.jean.Box;
import com.telvetro.jean.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class VerInfo {
    private static final char SEP = '.';
    private static final String ALIGN_PATTERN = StringHelper.MakeIntegerAlignPattern(3);

    private int iInherit;
    public int getInherit()
    { return iInherit; }

    private int iApp;
    public int getApp()
    { return iApp; }

    private int iMajor;
    public int getMajor()
    { return iMajor; }

    private int iDll;
    public int getDll()
    { return iDll; }

    public String getShortString()
    { return String.valueOf(iInherit) + SEP + iApp + SEP + iMajor; }

    public String getFullString()
    { return getShortString() + SEP + iDll; }

    public String getFullString_WithAligned()
    { return String.format(ALIGN_PATTERN + SEP + ALIGN_PATTERN + SEP + ALIGN_PATTERN + SEP + ALIGN_PATTERN, iInherit, iApp, iMajor, iDll); }

    /**
     * The version code is the app component alone, for example 2 for 1.2.3.4.
     */
    public int getVersionCode()
    { return iApp; }

    public static VerInfo Parse(String _strVersion) {
        String[] arr = _strVersion.split(Pattern.quote(String.valueOf(SEP)), -1);
        return new VerInfo(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]), Integer.parseInt(arr[2]), Integer.parseInt(arr[3]));
    }

    public VerInfo(int _inherit, int _apk, int _major, int _dll) {
        this.iInherit = _inherit;
        this.iApp = _apk;
        this.iMajor = _major;
        this.iDll = _dll;
    }

    @Override
    public String toString() {
        return getFullString();
    }

    @Override
    public boolean equals(Object obj){
        if(!(obj instanceof VerInfo))
            return false;
        VerInfo b = (VerInfo)obj;
        return iInherit == b.iInherit && iApp == b.iApp && iMajor == b.iMajor && iDll == b.iDll;
    }

    @Override
    public int hashCode(){
        // Combines the four fields by repeated multiply-and-add, so versions that are equal under
        // equals always hash alike.
        int hash = 678354441;
        hash = (hash * -1521134295) + Integer.hashCode(iInherit);
        hash = (hash * -1521134295) + Integer.hashCode(iApp);
        hash = (hash * -1521134295) + Integer.hashCode(iMajor);
        hash = (hash * -1521134295) + Integer.hashCode(iDll);
        return hash;
    }

    public static boolean OpEquality(VerInfo a, VerInfo b) {
        return a.equals(b);
    }
    public static boolean OpInequality(VerInfo a, VerInfo b) {
        return !OpEquality(a, b);
    }

    public static boolean OpGreaterThan(VerInfo a, VerInfo b) {
        List<Box.B2<Integer, Integer>> l = new ArrayList<>();
        l.add(new Box.B2<Integer, Integer>(a.iInherit, b.iInherit));
        l.add(new Box.B2<Integer, Integer>(a.iApp, b.iApp));
        l.add(new Box.B2<Integer, Integer>(a.iMajor, b.iMajor));
        l.add(new Box.B2<Integer, Integer>(a.iDll, b.iDll));

        for(Box.B2<Integer, Integer> it : l){
            //一项项比较
            if(it.a > it.b)
                return true;
            if(it.a < it.b)//后右边数字大
                break;//返回假
        }
        return false;//以防相同呢
    }
    public static boolean OpGreaterThanOrEqual(VerInfo a, VerInfo b) {
        return OpEquality(a, b) || OpGreaterThan(a, b);
    }
    public static boolean OpLessThan(VerInfo a, VerInfo b) {
        return !OpGreaterThanOrEqual(a, b);
    }
    public static boolean OpLessThanOrEqual(VerInfo a, VerInfo b) {
        return !OpGreaterThan(a, b);
    }

    @Override
    public VerInfo clone(){
        // The private no-argument constructor lets clone build an empty instance and copy the four
        // fields across.
        VerInfo rec = new VerInfo();
        rec.iInherit = this.iInherit;
        rec.iApp = this.iApp;
        rec.iMajor = this.iMajor;
        rec.iDll = this.iDll;
        return rec;
    }

    private VerInfo(){}
}
