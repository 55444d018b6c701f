/*
 * Holds the Unity runtime version string as one shared compile-time constant.
 */
package com.unity3d.player.hack;

public abstract class HackConst {
    public static final String UNITY_RUNTIME_VERSION = "6000.2.4f1";
}
