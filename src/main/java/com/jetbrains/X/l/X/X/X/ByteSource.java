/*
 * Contract for fetching a byte array by a long key, which may fail with IOException.
 */
package com.jetbrains.X.l.X.X.X;

import java.io.IOException;

public interface ByteSource {
    byte[] read(long key) throws IOException;
}
