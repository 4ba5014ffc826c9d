package com.jetbrains.X.l.X.X.l.i;

/**
 * Holds one flag, set at construction and never changed.
 */
public class i {
    final boolean constructing;

    i(boolean constructing) {
        this.constructing = constructing;
    }
}
