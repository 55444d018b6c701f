/*
 * Base application that requires the concrete subclass to be named AppApplication, then starts
 * crash capture and the low SDK setup stages in a fixed order. The name table also pairs the
 * splash and main activity bases with their required simple names.
 */
package com.telvetro.ace;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.telvetro.crashnought.CrashNought;
import com.telvetro.jean.Box;
import com.telvetro.lowsdk.LowSdkEnvir;

import java.util.ArrayList;

public class AceApplicationAbstract extends MultiDexApplication {
    private final static String TAG = AceApplicationAbstract.class.getSimpleName();

    private static ArrayList<Box.B2<Class<?>, String>> ACE_SDK_FIXED_CLASS_NAME_MAP;

    static {
        ACE_SDK_FIXED_CLASS_NAME_MAP = new ArrayList<>();
        ACE_SDK_FIXED_CLASS_NAME_MAP.add(new Box.B2<Class<?>, String>(AceApplicationAbstract.class, "AppApplication"));
        ACE_SDK_FIXED_CLASS_NAME_MAP.add(new Box.B2<Class<?>, String>(AceSplashActivityAbstract.class, "SplashActivity"));
        ACE_SDK_FIXED_CLASS_NAME_MAP.add(new Box.B2<Class<?>, String>(AceMainActivityAbstract.class, "MainActivity"));
    }

    /**
     * Walks the table in order and judges only by the first base the class is assignable to: a
     * matching simple name returns, a mismatch throws, and a class derived from none of them
     * throws too.
     */
    static void CheckDerivedClassFixedName(Class<?> deriveCls) {
        for (Box.B2<Class<?>, String> item : ACE_SDK_FIXED_CLASS_NAME_MAP) {
            if (item.a.isAssignableFrom(deriveCls)) {
                if (deriveCls.getSimpleName().equals(item.b)) {
                    return;
                } else {
                    throw new IllegalArgumentException("不符合AceSdk规范的类名。 deriveCls: " + deriveCls + " from supper class: " + item.a.getSimpleName());
                }
            }
        }

        throw new IllegalArgumentException("没有派生自AceSdk的基类");
    }

    @Override
    public void onCreate() {
        // The name check runs before super.onCreate, so a misnamed subclass fails before any
        // initialization.
        CheckDerivedClassFixedName(getClass());

        super.onCreate();
        CrashNought.Init();

        LowSdkEnvir.Product.SetUp();
        LowSdkEnvir.Channel.SetUp();
        LowSdkEnvir.Joint.SetUp();
        LowSdkEnvir.Ext.SetUp();

        SetUpFileProvider();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here makes secondary dex classes loadable before onCreate runs.
        MultiDex.install(this);
    }

    private void SetUpFileProvider() {
    }
}
