package com.jetbrains.X.l.X.X.X.X;

import java.io.IOException;
import java.io.OutputStream;

public interface i {
    /**
     * Works on len bytes of data starting at off and writes to out. I/O failures propagate.
     */
    int X(byte[] data, int off, long key, int len, OutputStream out) throws IOException;
}
