package com.jetbrains.X.l.X.X.I;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class i {
    /**
     * A probable-prime test of the given rounds; each round at most quarters the error.
     */
    public static I X(BigInteger candidate, long key, SecureRandom random, int rounds) {
        // isProbablePrime errs with chance at most 2^-certainty, so 2 * rounds bounds error by
        // 4^-rounds. The key and random are unused.
        return new I(candidate.isProbablePrime(2 * rounds));
    }
}
