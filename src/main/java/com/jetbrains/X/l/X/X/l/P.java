package com.jetbrains.X.l.X.X.l;

import java.security.SecureRandom;

public final class P {
    public static SecureRandom X(long key) {
        // Returns a fresh, self-seeded generator on every call. The key is unused.
        return new SecureRandom();
    }
}
