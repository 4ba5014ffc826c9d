package com.jetbrains.X.l.X.X.s;

import java.io.IOException;

abstract class n {
    abstract boolean X(n that, long key);

    abstract int X(boolean withTag, long key);

    abstract void X(B writer, boolean withTag, long key) throws IOException;
}
