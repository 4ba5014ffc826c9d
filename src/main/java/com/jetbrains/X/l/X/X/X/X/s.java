/*
 * Converts bytes to lower-case hexadecimal text and back. The constructor fills a sixteen-entry
 * digit table and a 128-entry reverse table through init. The first X encodes into an array, the
 * second X feeds chunks through the first into an OutputStream, and decode parses digit pairs in
 * either letter case. Exception messages come from a small static set of masked strings that
 * decryptString unmasks on first use. Several steps call out through call sites that are linked
 * once through a bootstrap method and kept in the shared Linkage$ cells, and the exceptions those
 * sites build are rethrown unchecked by sneakyThrow.
 */
package com.jetbrains.X.l.X.X.X.X;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Each instance holds its own two lookup tables, while the string arrays and the Linkage$ cells
 * are static and shared by every instance.
 */
public class s implements i {
    /**
     * Indexed by nibble value, since every index used here is value >>> 4 or value & 0xf, so it
     * needs at least sixteen entries.
     */
    protected final byte[] encodeTable;
    /**
     * Indexed by character code, where -1 marks a character that is not a digit; decode treats any
     * char at or above the table length as invalid without indexing.
     */
    protected final byte[] decodeTable;

    /**
     * Four masked-string slots filled by the static initializer and read by decryptString.
     */
    private static final String[] encodedStrings;
    /**
     * Parallel cache, where a slot stays null until decryptString first resolves it.
     */
    private static final String[] stringCache;

    static {
        // count carries over between the two loops, so the second blob's segments are stored after
        // the first blob's.
        String[] decoded = new String[4];
        int count = 0;

        // first blob: segments masked with key 24, the first segment is 20 chars long,
        // every following one is prefixed with its length
        String blob = "";
        int blobLength = blob.length();
        int segmentLength = '\u0014';
        int pos = -1;
        while (blobLength > 0) {
            // pos starts at -1, so this step lands on index 0 for the first segment and later
            // steps over the length character in front of each further segment.
            pos++;
            decoded[count++] = unmask(blob.substring(pos, pos + segmentLength), 24);
            // Jumps past the segment just read, and if text remains, the character there gives the
            // next segment's length.
            if ((pos += segmentLength) < blobLength) {
                segmentLength = blob.charAt(pos);
                continue;
            }
            break;
        }

        // second blob: same layout, masked with key 13
        blob = "";
        blobLength = blob.length();
        // The char '=' is code 61, so the first segment of this blob is 61 characters long.
        segmentLength = '=';
        pos = -1;
        while (blobLength > 0) {
            pos++;
            decoded[count++] = unmask(blob.substring(pos, pos + segmentLength), 13);
            if ((pos += segmentLength) < blobLength) {
                segmentLength = blob.charAt(pos);
                continue;
            }
            break;
        }

        encodedStrings = decoded;
        stringCache = new String[4];
    }

    /**
     * XORs each character with key combined with a mask that cycles with period seven over the
     * position, so applying it twice gives back the input. The do-while touches chars[0] before
     * testing the length, so it expects a non-empty segment, and the result is interned.
     */
    private static String unmask(String segment, int key) {
        char[] chars = segment.toCharArray();
        int index = 0;
        do {
            int mask = switch (index % 7) {
                case 0 -> 117;
                case 1 -> 49;
                case 2 -> 34;
                case 3 -> 30;
                case 4 -> 101;
                case 5 -> 58;
                default -> 48;
            };
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    /**
     * Rebuilds decodeTable by first setting every entry to -1, then mapping each digit character
     * to its position, then copying the lower-case letter entries to A to F. Example:
     * encodeTable[12] is 'c' (99), so decodeTable[99] becomes 12, and decodeTable[67] for 'C'
     * copies that 12. With a positive key both loops cover their whole table.
     */
    protected void init(final long key) {
        int i = 0;
        clear:
        {
            try {
                while (i < decodeTable.length) {
                    decodeTable[i] = -1;
                    i++;
                    if (key < 0L) {
                        break clear;
                    }
                }
            } catch (NullPointerException e) {
                // A null table surfaces as NullPointerException, which is handed to the exception
                // call site in cell 0 and rethrown unchecked.
                throw sneakyThrow(wrapException(0, e, 5739951982001470090L, key));
            }
            // Resets the shared index so the mapping loop starts at encodeTable[0].
            i = 0;
        }

        try {
            while (i < encodeTable.length) {
                // Digit bytes are used as indices, so each must be non-negative and below 128, or
                // this throws ArrayIndexOutOfBoundsException.
                decodeTable[encodeTable[i]] = (byte)i;
                i++;
                if (key <= 0L) {
                    return;
                }
            }
        } catch (NullPointerException e) {
            throw sneakyThrow(wrapException(2, e, 5739951982001470090L, key));
        }

        // upper-case letters decode like the lower-case ones
        decodeTable[65] = decodeTable[97];
        decodeTable[66] = decodeTable[98];
        decodeTable[67] = decodeTable[99];
        decodeTable[68] = decodeTable[100];
        decodeTable[69] = decodeTable[101];
        decodeTable[70] = decodeTable[102];
    }

    /**
     * Both tables are final and assigned only here, so every instance gets the digits 0 to 9 and a
     * to f before init builds the reverse table.
     */
    public s() {
        long key = 0x51886305f9c6L ^ 0x5103951eb777L;
        encodeTable = new byte[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        decodeTable = new byte[128];
        init(key);
    }

    /**
     * Writes remain bytes from source, starting at pos, into target from targetPos as two digit
     * bytes each and returns the count written, so target needs 2 * remain free slots. Example:
     * byte 0x3C (60) gives 60 >>> 4 = 3 and 60 & 0xf = 12, producing '3' then 'c', and one such
     * byte returns 2.
     */
    public int X(final byte[] source, final char keyHigh, int pos, final int remain, final byte[] target, final int targetPos, final char keyMiddle, final int keyLow) throws IOException {
        // the three key parts are packed back into one long
        long key = (long) keyHigh << 48 | (long) keyMiddle << 48 >>> 16 | (long) keyLow << 32 >>> 32;

        // end is exclusive, and a remain of 0 writes nothing and gives a result of 0.
        final int end = pos + remain;
        // Comes from the call site in cell 3, and the encoding path below runs while it is
        // non-null.
        int[] flags = flagArray(3, -4282199403706080673L, key);
        int targetPos0 = targetPos;
        int result;

        while (true) {
            if (pos < end) {
                int value = source[pos++] & 255;
                if (flags != null) {
                    // every byte becomes two table entries, high nibble first
                    target[targetPos0++] = encodeTable[value >>> 4];
                    target[targetPos0++] = encodeTable[value & 0xf];
                    continue;
                }
                result = value;
            } else {
                // Characters produced, which is twice the number of bytes consumed.
                result = targetPos0 - targetPos;
            }
            break;
        }

        try {
            // Cell 4 reports a count. With a non-negative keyLow a zero count returns at once,
            // otherwise an int array of that size, or of one element, goes to cell 5 before the
            // same result is returned.
            int count = flagCount(-4221983574988023856L, key);
            if (keyLow >= 0) {
                if (count == 0) {
                    return result;
                }
                count = 1;
            }
            storeFlags(new int[count], -4281939544160982544L, key);
            return result;
        } catch (IOException e) {
            // An IOException from either call site is wrapped through cell 6 and rethrown
            // unchecked.
            throw sneakyThrow(wrapException(6, e, -4282078240109186639L, key));
        }
    }

    /**
     * Streams length bytes of toEncode from pos to outputStream as hex, in chunks of at most 36
     * input bytes, and returns the number of characters written. Example with a positive key and
     * non-null flags: length 100 gives chunks of 36, 36 and 28 bytes, writes 72, 72 and 56 bytes,
     * and returns 100 * 2 = 200.
     */
    @Override
    public int X(final byte[] toEncode, int pos, final long key, final int length, final OutputStream outputStream) throws IOException {
        // Splits chunkKey into 16-bit, 16-bit and 32-bit parts, which the other X packs back into
        // the same long, so the shifts in both methods must stay in step.
        final long chunkKey = key ^ 0x1bedc2d74a6dL;
        final int key2 = (int)(chunkKey >>> 48);
        final int key3 = (int)(chunkKey << 16 >>> 48);
        final int key4 = (int)(chunkKey << 32 >>> 32);

        // Flags from cell 7 choose the buffer: a non-null result with a non-negative length gets
        // the fixed 72-byte buffer, and a negative length returns 0 without writing.
        int[] flags = flagArray(7, -8142638172151289806L, key);

        byte[] buffer;

        if (flags == null) {
            buffer = new byte[length];
        } else if (length >= 0) {
            buffer = new byte[72];
        } else {
            return 0;
        }

        // Input bytes still to encode, reduced by each chunk length.
        int remain = length;

        while (true) {
            int limit = 0;
            int available = 0;
            boolean done;

            if (remain > 0) {
                // 36 input bytes encode to 72 characters, exactly the fixed buffer size.
                limit = 36;
                available = remain;
                done = false;
            } else {
                done = true;
            }

            while (true) {
                if (!done) {
                    int len = Math.min(limit, available);
                    // Encodes into buffer from index 0 and writes only as many bytes as that call
                    // reports, so a shorter last chunk never writes the stale tail left by an
                    // earlier one.
                    outputStream.write(buffer, 0, X(toEncode, (char) key2, pos, len, buffer, 0, (char) key3, key4));
                    // Moves the read position so the next chunk continues where this one ended.
                    pos += len;

                    if (key > 0L) {
                        int left = remain - len;
                        if (flags == null) {
                            return left;
                        }
                        remain = left;
                    }

                    if (flags == null) {
                        done = true;
                        continue;
                    }
                    // Returns to the outer loop, which starts the next chunk or, once remain
                    // reaches 0, falls through to the total below.
                    break;
                }

                // The total comes from the original length, not from counting bytes during the
                // writes.
                limit = length;
                available = 2;

                if (key >= 0L) {
                    // two output bytes per input byte
                    return limit * available;
                }
                done = false;
            }
        }
    }

    /**
     * Parses remain hex characters of text from offset into remain / 2 bytes, checking null, range
     * and even length before allocating. Example: "3c" or "3C" gives decodeTable['3'] = 3 and
     * decodeTable['c'] = 12, so 3 << 4 | 12 = 60.
     */
    byte[] decode(String text, long key, int offset, int remain) throws IOException {
        if (null == text) {
            throw new NullPointerException(decryptString(-1781156439, 1781140609, (int) key));
        }

        // A negative offset is rejected, and with a positive key so is a negative remain.
        if (offset < 0 || key > 0L && remain < 0) {
            throw new IndexOutOfBoundsException(decryptString(-1781156440, 1781168665, (int) key));
        }

        int size;

        if (key >= 0L) {
            // Written as offset > length - remain rather than as a sum, so with a non-negative
            // remain a large offset cannot overflow past the check.
            if (offset > text.length() - remain) {
                throw new IndexOutOfBoundsException(decryptString(-1781156440, 1781168665, (int) key));
            }

            // two characters per decoded byte
            if (0 != (remain & 1)) {
                // An odd count cannot split into digit pairs, so the IOException is wrapped
                // through cell 13 and thrown unchecked.
                throw sneakyThrow(wrapException(13,
                        new IOException(decryptString(-1781156437, -1781163128, (int) key)),
                        5021319688736354445L, key));
            }

            // remain is even and in range here, so the unsigned shift halves it exactly.
            size = remain >>> 1;
        } else {
            size = offset >>> (text.length() - remain);
        }

        byte[] target = new byte[size];

        int offset0 = offset;
        int count = 0;

        while (count < size) {
            char high = text.charAt(offset0++);
            // Characters at or above the table length map to -1 without indexing, so non-ASCII
            // input cannot throw ArrayIndexOutOfBoundsException.
            byte b = high < decodeTable.length ? decodeTable[high] : -1;

            if (key < 0L) {
                return decodeTable;
            }

            char low = text.charAt(offset0++);
            // A bad high digit gives -16 OR'd with the low value and a bad low digit ORs in -1,
            // both negative, while valid pairs stay in 0..255.
            int current = b << 4 | (low < decodeTable.length ? decodeTable[low] : -1);

            // a character outside the table makes the value negative
            if (current < 0) {
                throw sneakyThrow(wrapException(12,
                        new IOException(decryptString(-1781156438, -1781138944, (int) key)),
                        5021319688736354445L, key));
            }

            // The cast maps 128..255 to negative bytes: for example "ff" gives current 255, which
            // passed the check above and is stored as -1.
            target[count] = (byte) current;
            count++;

            if (key <= 0L) {
                break;
            }
        }

        return target;
    }

    private static Exception passThrough(final Exception exception) {
        return exception;
    }

    /**
     * Looks up a message: seed0 and seed2 pick a slot, seed1 and seed2 seed two running byte keys,
     * and the result is cached. An empty slot yields an empty string and is not cached.
     */
    private static String decryptString(int seed0, int seed1, int seed2) {
        // The slot index is the low 16 bits of the combined seeds, and it must fall inside the
        // four-slot arrays.
        int key = (seed0 ^ seed2 ^ 0xFFFFF11F) & 0xFFFF;
        if (encodedStrings[key] == null) return "";
        // The cache is unsynchronized, but the computation is deterministic, so two threads
        // filling one slot store equal interned strings.
        if (stringCache[key] == null) {
            char[] carr = encodedStrings[key].toCharArray();

            // The low byte of the first masked character selects a starting value from this fixed
            // table.
            int j = switch (carr[0] & 0xff) {
    case 0 -> 128;
    case 1 -> 227;
    case 2 -> 241;
    case 3 -> 250;
    case 4 -> 236;
    case 5 -> 71;
    case 6 -> 144;
    case 7 -> 51;
    case 8 -> 95;
    case 9 -> 40;
    case 10 -> 226;
    case 11 -> 251;
    case 12 -> 129;
    case 13 -> 180;
    case 14 -> 98;
    case 15 -> 193;
    case 16 -> 120;
    case 17 -> 87;
    case 18 -> 194;
    case 19 -> 162;
    case 20 -> 231;
    case 21 -> 15;
    case 22 -> 167;
    case 23 -> 110;
    case 24 -> 197;
    case 25 -> 78;
    case 26 -> 246;
    case 27 -> 69;
    case 28 -> 54;
    case 29 -> 249;
    case 30 -> 122;
    case 31 -> 138;
    case 32 -> 202;
    case 33 -> 164;
    case 34 -> 186;
    case 35 -> 157;
    case 36 -> 39;
    case 37 -> 182;
    case 38 -> 46;
    case 39 -> 145;
    case 40 -> 221;
    case 41 -> 151;
    case 42 -> 18;
    case 43 -> 255;
    case 44 -> 245;
    case 45 -> 183;
    case 46 -> 225;
    case 47 -> 62;
    case 48 -> 185;
    case 49 -> 125;
    case 50 -> 2;
    case 51 -> 77;
    case 52 -> 47;
    case 53 -> 32;
    case 54 -> 89;
    case 55 -> 24;
    case 56 -> 94;
    case 57 -> 83;
    case 58 -> 56;
    case 59 -> 127;
    case 60 -> 174;
    case 61 -> 216;
    case 62 -> 215;
    case 63 -> 11;
    case 64 -> 158;
    case 65 -> 171;
    case 66 -> 207;
    case 67 -> 43;
    case 68 -> 206;
    case 69 -> 199;
    case 70 -> 28;
    case 71 -> 20;
    case 72 -> 60;
    case 73 -> 25;
    case 74 -> 191;
    case 75 -> 253;
    case 76 -> 81;
    case 77 -> 142;
    case 78 -> 233;
    case 79 -> 254;
    case 80 -> 150;
    case 81 -> 80;
    case 82 -> 213;
    case 83 -> 36;
    case 84 -> 38;
    case 85 -> 88;
    case 86 -> 219;
    case 87 -> 195;
    case 88 -> 235;
    case 89 -> 187;
    case 90 -> 82;
    case 91 -> 220;
    case 92 -> 153;
    case 93 -> 248;
    case 94 -> 130;
    case 95 -> 239;
    case 96 -> 73;
    case 97 -> 119;
    case 98 -> 252;
    case 99 -> 188;
    case 100 -> 91;
    case 101 -> 141;
    case 102 -> 139;
    case 103 -> 170;
    case 104 -> 124;
    case 105 -> 222;
    case 106 -> 53;
    case 107 -> 204;
    case 108 -> 161;
    case 109 -> 113;
    case 110 -> 203;
    case 111 -> 149;
    case 112 -> 93;
    case 113 -> 198;
    case 114 -> 104;
    case 115 -> 57;
    case 116 -> 65;
    case 117 -> 147;
    case 118 -> 72;
    case 119 -> 3;
    case 120 -> 201;
    case 121 -> 137;
    case 122 -> 114;
    case 123 -> 4;
    case 124 -> 86;
    case 125 -> 55;
    case 126 -> 105;
    case 127 -> 224;
    case 128 -> 214;
    case 129 -> 68;
    case 130 -> 70;
    case 131 -> 107;
    case 132 -> 33;
    case 133 -> 159;
    case 134 -> 179;
    case 135 -> 66;
    case 136 -> 121;
    case 137 -> 7;
    case 138 -> 184;
    case 139 -> 240;
    case 140 -> 30;
    case 141 -> 14;
    case 142 -> 85;
    case 143 -> 31;
    case 144 -> 118;
    case 145 -> 111;
    case 146 -> 166;
    case 147 -> 97;
    case 148 -> 196;
    case 149 -> 190;
    case 150 -> 172;
    case 151 -> 126;
    case 152 -> 42;
    case 153 -> 12;
    case 154 -> 41;
    case 155 -> 76;
    case 156 -> 27;
    case 157 -> 237;
    case 158 -> 26;
    case 159 -> 16;
    case 160 -> 23;
    case 161 -> 22;
    case 162 -> 152;
    case 163 -> 146;
    case 164 -> 238;
    case 165 -> 133;
    case 166 -> 50;
    case 167 -> 176;
    case 168 -> 132;
    case 169 -> 21;
    case 170 -> 63;
    case 171 -> 217;
    case 172 -> 19;
    case 173 -> 243;
    case 174 -> 140;
    case 175 -> 100;
    case 176 -> 75;
    case 177 -> 160;
    case 178 -> 115;
    case 179 -> 101;
    case 180 -> 29;
    case 181 -> 228;
    case 182 -> 223;
    case 183 -> 67;
    case 184 -> 34;
    case 185 -> 99;
    case 186 -> 175;
    case 187 -> 155;
    case 188 -> 74;
    case 189 -> 230;
    case 190 -> 136;
    case 191 -> 117;
    case 192 -> 123;
    case 193 -> 102;
    case 194 -> 13;
    case 195 -> 165;
    case 196 -> 210;
    case 197 -> 58;
    case 198 -> 103;
    case 199 -> 229;
    case 200 -> 156;
    case 201 -> 90;
    case 202 -> 189;
    case 203 -> 84;
    case 204 -> 212;
    case 205 -> 154;
    case 206 -> 181;
    case 207 -> 0;
    case 208 -> 109;
    case 209 -> 218;
    case 210 -> 244;
    case 211 -> 108;
    case 212 -> 234;
    case 213 -> 1;
    case 214 -> 169;
    case 215 -> 208;
    case 216 -> 61;
    case 217 -> 173;
    case 218 -> 168;
    case 219 -> 49;
    case 220 -> 131;
    case 221 -> 148;
    case 222 -> 163;
    case 223 -> 64;
    case 224 -> 177;
    case 225 -> 134;
    case 226 -> 92;
    case 227 -> 143;
    case 228 -> 45;
    case 229 -> 211;
    case 230 -> 37;
    case 231 -> 35;
    case 232 -> 209;
    case 233 -> 116;
    case 234 -> 10;
    case 235 -> 52;
    case 236 -> 247;
    case 237 -> 232;
    case 238 -> 200;
    case 239 -> 96;
    case 240 -> 48;
    case 241 -> 106;
    case 242 -> 8;
    case 243 -> 6;
    case 244 -> 9;
    case 245 -> 59;
    case 246 -> 192;
    case 247 -> 112;
    case 248 -> 44;
    case 249 -> 242;
    case 250 -> 135;
    case 251 -> 17;
    case 252 -> 178;
    case 253 -> 205;
    case 254 -> 79;
    default -> 5;
};
            int key1 = j;

            // k1 takes the low byte and k2 the next byte of seed1 ^ seed2, and both are then
            // lowered by the table value modulo 256.
            int k1 = (seed1 ^ seed2) & 0xFF;
            int k2 = ((seed1 ^ seed2) >>> 8) & 0xFF;

            k1 = k1 - key1;

            // Wraps a negative difference back into 0..255, and the same wrap follows for k2.
            if (k1 < 0)
                k1 += 256;

            k2 = k2 - key1;

            if (k2 < 0)
                k2 += 256;

            // Even positions use k1 and odd positions use k2. After each character its key is
            // rotated right by three within eight bits and mixed with the just-unmasked character,
            // so each output depends on all earlier characters of the same parity.
            for (int i = 0; i < carr.length; i++) {
                int mod = i % 2;

                if (mod == 0) {
                    carr[i] = (char)(carr[i] ^ k1);
                    k1 = (((k1 >>> 3 | k1 << 5)) ^ carr[i]) & 0xff;
                } else {
                    carr[i] = (char)(carr[i] ^ k2);
                    k2 = (((k2 >>> 3 | k2 << 5)) ^ carr[i]) & 0xff;
                }
            }

            stringCache[key] = new String(carr).intern();
        }

        return stringCache[key];
    }

    /**
     * Rethrows any Throwable without declaring it, because T is inferred as unchecked at the call
     * and the cast is erased. The RuntimeException return type lets callers write throw
     * sneakyThrow(...) so the compiler treats the path as ending.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // links the call site kept in the given cell through the bootstrap method
    private static CallSite callSite(int cell, MethodType type) {
        // Each cell keeps its first linked outcome, success or LinkageError, so a failed link is
        // rethrown on later calls instead of being retried.
        Linkage$ linked = Linkage$.cells.get(cell);
        if (linked == null) {
            try {
                // Links with an empty name and the requested type, and Linkage$.site rejects a
                // result whose target type differs from that type.
                linked = Linkage$.keep(cell, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", type), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(cell, null, error);
            }
        }
        return (CallSite) linked.get();
    }

    /**
     * Cell 1 is reserved for this handle and call sites use other indices, all of which must stay
     * below the array's 16 cells.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                // Looks up static method a with the bootstrap signature (Lookup, String,
                // MethodType) returning CallSite.
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(fleet.common.document.s.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into the matching LinkageError and cached
                // like any other linkage error.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * These type helpers must match the casts and argument types at each invokeExact call exactly,
     * or invokeExact throws WrongMethodTypeException.
     */
    private static MethodType exceptionSiteType() {
        Class<?>[] parameters = {Object.class, long.class, long.class};
        return MethodType.methodType(Exception.class, parameters);
    }

    private static MethodType flagsSiteType() {
        Class<?>[] parameters = {long.class, long.class};
        return MethodType.methodType(int[].class, parameters);
    }

    private static MethodType countSiteType() {
        Class<?>[] parameters = {long.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static MethodType storeSiteType() {
        Class<?>[] parameters = {Object.class, long.class, long.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * The call site in the given cell builds an exception from the original one, and any Throwable
     * from linking or from the target propagates unchanged through Linkage$.pass.
     */
    private static Exception wrapException(int cell, Object exception, long siteKey, long key) {
        try {
            // The cast to Exception and the (Object, long, long) arguments form the exact type
            // that invokeExact checks against exceptionSiteType.
            return (Exception) callSite(cell, exceptionSiteType()).getTarget().invokeExact(exception, siteKey, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Same pattern for int[]-returning sites, which callers use with cells 3 and 7.
     */
    private static int[] flagArray(int cell, long siteKey, long key) {
        try {
            return (int[]) callSite(cell, flagsSiteType()).getTarget().invokeExact(siteKey, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Fixed to cell 4, and it declares IOException so callers can catch one arriving through pass.
     */
    private static int flagCount(long siteKey, long key) throws IOException {
        try {
            return (int) callSite(4, countSiteType()).getTarget().invokeExact(siteKey, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Fixed to cell 5 with a void (Object, long, long) target.
     */
    private static void storeFlags(Object flags, long siteKey, long key) throws IOException {
        try {
            callSite(5, storeSiteType()).getTarget().invokeExact(flags, siteKey, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Holds one immutable linkage outcome, either a value or the LinkageError standing in its
     * place.
     */
    private static final class Linkage$ {
        /**
         * Shared by all methods of the outer class: index 1 holds a MethodHandle and the others
         * hold CallSites, so callers cast get() results per index.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(16);

        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first outcome win when threads race, and reading the
            // cell back returns that winner, not necessarily the argument.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            // Rethrows the same cached error instance on every call.
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals args[2]. Errors pass through unchanged, and anything else
         * becomes BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ...args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is Lookup, then adapts the
         * produced value through an identity handle of type args[2].
         */
        static Object constant(MethodHandle bootstrap, Object ...args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * An existing LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, any
         * other becomes IncompatibleClassChangeError, and the cause is set to the original cause
         * or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError r = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) r = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) r = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) r = new NoSuchFieldError(e.getMessage());
            r.initCause(e.getCause() == null ? e : e.getCause());
            return r;
        }

        /**
         * Unchecked rethrow like sneakyThrow, used by the call-site helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }

}
