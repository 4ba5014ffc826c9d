package com.jetbrains.X.l.X.X.X;

import java.math.BigInteger;

public final class b {
    /**
     * True when the two numbers share no factor.
     */
    public static boolean X_3(BigInteger left, long key, BigInteger right) {
        // gcd(0, 0) is 0, so two zeros count as sharing a factor. The key is unused.
        return left.gcd(right).equals(BigInteger.ONE);
    }
}
