package com.jetbrains.X.l.X.X.s;

/**
 * Pairs a Java type with an int tag, both fixed at construction.
 */
class k extends z {
    final Class<?> type;
    final int tag;

    k(Class<?> type, int tag) {
        this.type = type;
        this.tag = tag;
    }
}
