package com.jetbrains.X.X;

/**
 * Verifies licence tokens. It holds no key material, so no token verifies and X gives null.
 */
public class i {
    i() {
    }

    /**
     * Every argument is ignored, so callers must handle the null result.
     */
    public Object X(char keyHigh, char keyMiddle, Object token, int keyLow) {
        return null;
    }
}
