package com.jetbrains.X.l.X.X.I;

/**
 * Holds the outcome of one primality test, fixed when it is built.
 */
public final class I {
    private final boolean passed;

    I(boolean passed) {
        this.passed = passed;
    }

    public boolean X() {
        return passed;
    }
}
