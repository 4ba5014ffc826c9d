package com.jetbrains.X.X;

public class z {
    /**
     * The key and config are ignored, and each call returns a new verifier.
     */
    public static i X(long key, Object config) {
        return new i();
    }
}
