package com.jetbrains.X.l.X.X.X;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Remembers the values that passed validation.
 */
public class k {
    /**
     * The set is synchronized so threads may add and test at once. Values are never removed, so
     * the set only grows.
     */
    private final Set<BigInteger> validated = Collections.synchronizedSet(new HashSet<>());

    public boolean X_3(BigInteger value) {
        return validated.contains(value);
    }

    public void X(BigInteger value) {
        validated.add(value);
    }
}
