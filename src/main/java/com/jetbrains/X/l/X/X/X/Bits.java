/*
 * Static int bit helpers that pass each call unchanged to the matching java.lang.Integer method.
 */
package com.jetbrains.X.l.X.X.X;

public class Bits {

    /**
     * Returns {@code i} left rotated {@code distance} bits.
     */
    public static int rotateLeft(int i, int distance) {
        return Integer.rotateLeft(i, distance);
    }

    /**
     * Returns 32 when i is zero; for example 8 gives 3.
     */
    public static int numberOfTrailingZeros(int i) {
        return Integer.numberOfTrailingZeros(i);
    }

    public static int numberOfLeadingZeros(int i) {
        return Integer.numberOfLeadingZeros(i);
    }
}
