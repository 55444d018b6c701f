package com.telvetro.jean.android;

/**
 * Pass-through stand-in. The real coding hides the app's own meta-data from readers, so no working
 * coder is written here; names and values pass through unchanged and the manifest holds plain
 * names and JSON.
 */
public class AlphabetEndec_WithPackageName {
    public static class KeyMode {
        public static String Encrypt(String strPlain) {
            return strPlain;
        }
    }

    public static class ValueMode {
        public static String Decrypt(String strCode) {
            return strCode;
        }
    }
}
