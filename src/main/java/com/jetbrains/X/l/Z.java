package com.jetbrains.X.l;

interface Z {
    void X(String name, long key, int index);

    String X(long key, int index);

    int X(String name, long key);
}
