package com.jetbrains.X.l;

import java.util.Locale;

/**
 * The environment every licence-server request carries.
 */
public class XO {
    static String I() {
        // System properties may be unset, and then these give null.
        return System.getProperty("user.name");
    }

    static String s() {
        return System.getProperty("os.name");
    }

    static String Y() {
        return System.getProperty("os.version");
    }

    static String i() {
        return System.getProperty("os.arch");
    }

    static String X() {
        // This is a BCP 47 tag, such as en-US.
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * Returns a new object on every call, so no two results are identical.
     */
    static Object l() {
        return new Object();
    }
}
