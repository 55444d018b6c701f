/*
 * Holds a custom permission name as a constant, in the same nested layout as the platform's
 * Manifest.permission.
 */
package com.telvetro.product.uc;

/**
 * 此处配置声明自定义的权限.
 */
public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.telvetro.kingdom.aligames.permission.JPUSH_MESSAGE";
    }
}
