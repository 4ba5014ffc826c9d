package com.jetbrains.X.l.X.X.s;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes tag, definite length and contents.
 */
class B {
    private final OutputStream out;

    B(OutputStream out) {
        this.out = out;
    }

    static int X(boolean withTag, long key, int contentsLength) {
        // The size is the tag byte if any, one length byte, extra length bytes above 127, then the
        // contents. For example, 200 bytes with a tag gives 1+1+1+200 = 203.
        return (withTag ? 1 : 0) + 1 + (contentsLength > 127 ? lengthBytes(contentsLength) : 0) + contentsLength;
    }

    void X(char keyHigh, char keyMiddle, boolean withTag, int tag, int keyLow, byte[] contents) throws IOException {
        if (withTag) out.write(tag);
        int length = contents.length;
        if (length > 127) {
            int count = lengthBytes(length);
            // Long form: the high bit is set and the low bits count the length bytes that follow.
            // They are written big-endian, since write(int) keeps only the low 8 bits.
            out.write(0x80 | count);
            while (--count >= 0) out.write(length >>> (8 * count));
        } else out.write(length);
        out.write(contents);
    }

    private static int lengthBytes(int length) {
        // Gives the bytes needed for the length, for example 200 needs 1 and 300 needs 2.
        return (39 - Integer.numberOfLeadingZeros(length)) / 8;
    }
}
