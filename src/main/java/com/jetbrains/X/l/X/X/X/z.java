package com.jetbrains.X.l.X.X.X;

import java.util.Arrays;

public final class z {
    public static int X(long key, byte[] data) {
        // Null data hashes to 0. The key is unused.
        return Arrays.hashCode(data);
    }

    public static boolean X(byte[] left, byte[] right) {
        // Two nulls are equal, but null and an empty array are not.
        return Arrays.equals(left, right);
    }
}
