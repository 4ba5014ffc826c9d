/*
 * Holds a pair of BigInteger values and, at construction, runs the first one through a chain of
 * checks before storing both unchanged. The constructor derives a 64-bit key from its seed and
 * calls out through lazily linked call sites, the xxxLinkN helpers cached in Linkage.cells. When
 * helper.X_3 does not accept the value, the constructor hands it to normalize, which may compare
 * it with a fixed modulus, probe it with a round count chosen by sizeFor, and throw
 * IllegalArgumentException on failure. Messages and the modulus come from decode, which reads a
 * string table that the static initializer builds before any other member runs. For each linkage
 * slot, the first result stored is reused by all threads.
 */
package com.jetbrains.X.l.X.X.l.i;

import com.jetbrains.X.l.X.X.X.b;
import com.jetbrains.X.l.X.X.X.k;
import com.jetbrains.X.l.X.X.l.P;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Passes the constructing flag up to i's constructor. No method in this class reassigns primary or
 * secondary after construction; l() and X_4() return them.
 */
public class Y extends i {
    /**
     * Shared instance of k, created once in the static initializer. The constructor asks its X_3
     * whether the primary value can be kept directly. normalize calls its X before returning on
     * the skipProbe path, on the zero-round path and after a passing probe.
     */
    private static final k helper;
    /**
     * Parsed as hexadecimal from a decoded table entry in the static initializer;
     * checkAgainstModulus compares candidate values against it.
     */
    private static final BigInteger modulus;
    /**
     * Set once in the constructor. normalize only ever returns its own argument or throws, so this
     * always holds the caller's primary argument.
     */
    private BigInteger primary;
    /**
     * Stored exactly as passed. The constructor also hands it to intLink1 when it decides whether
     * a non-constructing instance is allowed.
     */
    private BigInteger secondary;
    /**
     * Scrambled table entries filled by the static initializer; decode reads the entry at a
     * computed slot and keeps its result in decoded.
     */
    private static final String[] encoded;
    /**
     * Lazily filled cache parallel to encoded, with 9 slots. A null slot means that entry has not
     * been decoded yet.
     */
    private static final String[] decoded;

    /**
     * XORs seed with a fixed mask and splits the 64-bit result into its top 16 bits, next 16 bits
     * and low 32 bits, which the main constructor reassembles; skipProbe is always false here. For
     * example, a masked value of 0x0001_0002_0000_0003 gives keyHigh 1, keyMid 2 and keyLow 3.
     */
    public Y(boolean constructing, long seed, BigInteger primary, BigInteger secondary) {
        // The << 16 >>> 48 pair isolates bits 32–47 and << 32 >>> 32 keeps the low 32 bits. Each
        // shifted value fits its target type, so the char casts lose nothing.
        this(constructing, primary, secondary, (char) (int) ((seed ^ 0xe2604e183f3L) >>> 48), false,
                (char) (int) ((seed ^ 0xe2604e183f3L) << 16 >>> 48), (int) ((seed ^ 0xe2604e183f3L) << 32 >>> 32));
    }

    /**
     * The three key pieces must come from one 64-bit value, as in the other constructor, because
     * every linked call below receives the reassembled key.
     */
    public Y(boolean constructing, BigInteger primary, BigInteger secondary, char keyHigh, boolean skipProbe, char keyMid, int keyLow) {
        super(constructing);
        // keyHigh lands in bits 48–63 and keyMid is shifted into bits 32–47. keyLow is widened
        // without sign extension by the << 32 >>> 32 pair, so a keyLow of -1 becomes
        // 0x0000_0000_FFFF_FFFF rather than all ones. Pieces 1, 2 and 3 yield
        // 0x0001_0002_0000_0003.
        long key = (long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32;
        // Passed to normalize as its seed. Its sign decides several branches there, so changing
        // the mask changes which checks run.
        long normalizeKey = key ^ 0x43bab1223250L;
        // Only whether this linked result is null matters here. Null lets a constructing instance
        // skip the allowance check and triggers the trailing voidLink6 call.
        String flag = stringLink0(-2936296914573424934L, key);
        int allowed = constructing ? 1 : 0;
        // Allowance gate. If flag is non-null and constructing is true, nothing is checked. If
        // flag is non-null and constructing is false, bit 0 of intLink1(secondary) decides. If
        // flag is null, constructing true passes and constructing false always throws.
        if (flag == null || allowed == 0) {
            if (flag != null) {
                try {
                    // Only bit 0 counts, so any odd result allows the instance and any even result
                    // rejects it.
                    allowed = intLink1(secondary, -2928734206062341279L, key) & 1;
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException from the linked call is passed through
                    // exceptionLink2, and whatever that returns is thrown in its place.
                    throw exceptionLink2(e, -2929441899227752962L, key);
                }
            }
            if (allowed == 0) {
                // The message comes from decode, keyed partly by the low 32 bits of key, and the
                // new exception goes through exceptionLink3 before being thrown. Every exception
                // routed out of this constructor uses the same p constant.
                throw exceptionLink3(new IllegalArgumentException(decode(1790285130 - (char) -14916, 1790285130 - (char) -20806, (int) key)), -2929441899227752962L, key);
            }
        }
        boolean valid;
        try {
            // When X_3 returns true the value is stored without calling normalize, so skipProbe
            // has no effect in that case.
            valid = helper.X_3(primary);
        } catch (IllegalArgumentException e) {
            throw exceptionLink4(e, -2929441899227752962L, key);
        }
        // normalize returns its argument unchanged or throws, so this assignment never replaces
        // the value; its effect is to reject values that fail the checks.
        this.primary = valid ? primary : normalize(primary, normalizeKey, skipProbe);
        // Stored as given, with no check beyond the possible intLink1 call above.
        this.secondary = secondary;
        if (flag == null) {
            // Runs only when flag was null, after both fields are set, and feeds intLink5's result
            // plus one into voidLink6. A result of 4 passes 5; Integer.MAX_VALUE wraps to
            // Integer.MIN_VALUE.
            voidLink6(intLink5(-2931946165127522407L, key) + 1, -2932844958368950181L, key);
        }
    }

    /**
     * With flag non-null, the answer is the negation of b.X_3(left, compareKey, right); left is
     * modulus only when intLink8(value) is less than intLink9(modulus), and value otherwise. With
     * flag null, the answer is bit 0 of intLink8(value). normalize throws when this returns true
     * and its own flag is non-null.
     */
    private static boolean checkAgainstModulus(BigInteger value, long seed) {
        // Passed to b.X_3 as its middle argument; it is derived from seed, so different seeds give
        // b different keys.
        long compareKey = seed ^ 0x6da32dec3f67L;
        BigInteger left = value;
        String flag = stringLink7(-4199837273629420499L, seed);
        BigInteger right = modulus;
        int result;
        try {
            // intLink8 and intLink9 share one p constant but have separate cells. This result
            // doubles as the return value when flag is null.
            result = intLink8(value, -4200781705822023993L, seed);
            if (flag != null && result < intLink9(modulus, -4200781705822023993L, seed)) {
                // the operand with the larger size goes first
                left = modulus;
                right = value;
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from either measurement goes out through
            // exceptionLink10.
            throw exceptionLink10(e, -4201986140850665719L, seed);
        }
        if (flag != null) {
            // b.X_3 receives the operands in the order chosen above, so the swap changes what it
            // is given.
            result = b.X_3(left, compareKey, right) ? 1 : 0;
            // Inverts the answer: true from b.X_3 becomes 0 and false becomes 1.
            result = result == 0 ? 1 : 0;
        }
        // Only bit 0 is tested. On the flag-null path, where result is the raw intLink8 value,
        // 1025 gives true and 1024 gives false.
        return (result & 1) != 0;
    }

    /**
     * Returns value itself or throws IllegalArgumentException; no path returns a different object.
     * seed is the constructor's normalizeKey, and both its sign and the linked flag pick which
     * checks run.
     */
    private static BigInteger normalize(BigInteger value, long seed, boolean skipProbe) {
        // Six sub-keys are derived from seed with fixed XOR masks, one per use: the switch lookup,
        // the limit and round settings, the modulus comparison, the default round count, the
        // object from P.X, and the probe.
        long hashKey = seed ^ 0x1eccace13177L;
        long limitKey = seed ^ 0x3f2a732e6792L;
        long modulusKey = seed ^ 0x40798c3b20a7L;
        long roundsKey = seed ^ 0x6c2d9fa3c58bL;
        long randomKey = seed ^ 0x140d484734b8L;
        long probeKey = seed ^ 0x669e7f5597edL;
        // Only nullness matters. When this is null, every check below is skipped and value is
        // returned right after the round-count lookup.
        String flag = stringLink12(-1940930244632071030L, seed);
        // state is reused as a flag, then as the limit and size, and each block reads what the
        // previous one left in it.
        int state = skipProbe ? 1 : 0;
        if (flag != null) {
            // With skipProbe set and flag non-null, helper.X runs and value is returned at once,
            // before any size or modulus check.
            if (state != 0) {
                try {
                    helper.X(value);
                    return value;
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException from helper.X is routed through exceptionLink14
                    // and the result is thrown.
                    throw exceptionLink14(e, -1943079317881722962L, seed);
                }
            }
            // Bit 0 of intLink15(value) is the next gate. For a non-negative seed, 0 throws. For a
            // negative seed, 1 returns value at once and 0 moves on to the limit lookup.
            state = intLink15(value, -1942379121040662223L, seed) & 1;
        }
        // A non-negative seed gets the gate throw, the Flags switch and the size and modulus
        // checks. A negative seed skips all of these blocks.
        if (seed >= 0L && flag != null) {
            if (state == 0) {
                // Thrown when intLink15's low bit was 0; the message is decoded with the low 32
                // bits of seed as part of its key.
                throw exceptionLink17(new IllegalArgumentException(decode(-610917270 - -(char) -9867, 610917270 - 32041, (int) seed)), -1943079317881722962L, seed);
            }
            // Reads a named switch whose name is a decoded string, with hashKey as its key. True
            // makes the next block return value, skipping every later check.
            state = com.jetbrains.X.l.X.X.X.Flags.isEnabled(decode(-610917270 - -(char) -9870, 610917270 - (char) -16249, (int) seed), hashKey) ? 1 : 0;
        }
        if (flag != null) {
            if (state != 0) {
                return value;
            }
            // Otherwise reads an integer setting under another decoded name, with limitKey and
            // 16384 as the other arguments. The result becomes the upper bound for
            // intLink18(value) below.
            state = com.jetbrains.X.l.X.X.X.Flags.getInt(limitKey, decode(-610917270 - -(char) -9869, -610917270 - -(char) -15097, (int) seed), 16384);
        }
        // With flag non-null this is the Flags.getInt value. With flag null it is still 1 or 0
        // from skipProbe and only flows into size.
        int limit = state;
        if (seed >= 0L && flag != null) {
            int bits;
            try {
                // This measurement is the quantity the limit bounds; it shares its p constant with
                // the later intLink21 call.
                bits = intLink18(value, -1939763696100184480L, seed);
            } catch (IllegalArgumentException e) {
                // A failure passes through exceptionLink19 and then exceptionLink20, in that
                // order, before being thrown.
                throw exceptionLink20(exceptionLink19(e, -1943079317881722962L, seed), -1943079317881722962L, seed);
            }
            // Throws only when the measurement exceeds the limit. With limit 16384, a measurement
            // of 16384 passes and 16385 throws.
            if (limit < bits) {
                throw exceptionLink20(new IllegalArgumentException(decode(-610917270 - -(char) -9872, 610917270 - 29598, (int) seed)), -1943079317881722962L, seed);
            }
            // Reached only for a non-negative seed; modulusKey becomes checkAgainstModulus's seed,
            // and a true answer leads to the throw below.
            limit = checkAgainstModulus(value, modulusKey) ? 1 : 0;
        }
        if (flag != null) {
            // For a non-negative seed, limit is 0 or 1 from checkAgainstModulus. For a negative
            // seed it is still the Flags.getInt value, so any non-zero setting throws on that
            // path.
            if (limit != 0) {
                throw exceptionLink26(new IllegalArgumentException(decode(-610917270 - -(char) -9871, -610917270 - -(char) -19638, (int) seed)), -1943079317881722962L, seed);
            }
            // Integer division halves intLink21(value): 2049 gives 1024, and that half is what
            // sizeFor receives.
            limit = intLink21(value, -1939763696100184480L, seed) / 2;
        }
        // On the flag-null path size is 0 or 1, for which sizeFor returns 50.
        int size = limit;
        // The round count can be overridden through Flags.getInt under a decoded name, read with
        // limitKey like the limit. sizeFor's answer is passed as the last argument, and sizeFor
        // runs even when flag is null.
        int rounds = com.jetbrains.X.l.X.X.X.Flags.getInt(limitKey, decode(-610917270 - -(char) -9874, 610917270 - (char) -29806, (int) seed), sizeFor(size, roundsKey));
        // On the flag-null path value is returned here, after the round lookup and before any
        // probe.
        if (flag == null) {
            return value;
        }
        // A round count of zero or less skips the probe: helper.X runs and value is returned.
        if (rounds <= 0) {
            helper.X(value);
            return value;
        }
        // A negative seed stops here without running the probe or helper.X.
        if (seed < 0L) {
            return value;
        }
        // Builds the probe from value, probeKey, the object P.X(randomKey) returns, and rounds; a
        // new probe is built on each call.
        com.jetbrains.X.l.X.X.I.I test = com.jetbrains.X.l.X.X.I.i.X(value, probeKey, P.X(randomKey), rounds);
        boolean passed;
        try {
            // test.X() gives the pass or fail answer. An IllegalArgumentException from it goes
            // through exceptionLink23, then exceptionLink24.
            passed = test.X();
        } catch (IllegalArgumentException e) {
            throw exceptionLink24(exceptionLink23(e, -1943079317881722962L, seed), -1943079317881722962L, seed);
        }
        // A failed probe throws with a decoded message; a passing one falls through to helper.X
        // and returns value.
        if (!passed) {
            throw exceptionLink24(new IllegalArgumentException(decode(-610917270 - -(char) -9873, 610917270 - 29938, (int) seed)), -1943079317881722962L, seed);
        }
        helper.X(value);
        return value;
    }

    // Picks a round count from the bit size.
    private static int sizeFor(int bits, long seed) {
        // Thresholds are checked from largest to smallest and the first one met wins. Only null
        // versus non-null of this lookup matters.
        String flag = stringLink29(2349473916688756993L, seed);
        int threshold = 1536;
        // The 1536 step applies only when seed is strictly positive and flag is non-null; a seed
        // of 0 skips it.
        if (seed > 0L && flag != null) {
            if (bits >= threshold) {
                // For example, 2048 with positive seed and non-null flag returns 3.
                return 3;
            }
            threshold = 1024;
        }
        // With flag non-null, this step compares against 1024, or against 1536 when the first step
        // was skipped, and returns 4 if met.
        if (flag != null) {
            if (bits >= threshold) {
                return 4;
            }
            threshold = 512;
        }
        // Here threshold is 512 if flag is non-null and still 1536 otherwise. With positive seed
        // and non-null flag: 1200 gives 4, 600 gives 7, 100 gives 50. With flag null: 1200 gives
        // 50, 1536 gives 7.
        return bits >= threshold ? 7 : 50;
    }

    public BigInteger l() {
        // Always the caller's original primary argument, since normalize never substitutes a
        // value.
        return this.primary;
    }

    public BigInteger X_4() {
        // Returned exactly as passed to the constructor.
        return this.secondary;
    }

    private static IllegalArgumentException unwrap(IllegalArgumentException e) {
        return e;
    }

    // Decodes the packed string table used by decode().
    static {
        // Its low 32 bits are passed to decode as keyPart2 for the modulus entry at the end.
        long seed = 73573001685589L;
        // Holds 9 entries, so the two blocks together must produce at most 9 parts.
        String[] strings = new String[9];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        // Length of the first part. Every later part's length is read from the char just before
        // that part in data.
        char partLength = '\u001a';
        // Starts at -1 because index is incremented before each substring. The first part then
        // begins at 0, and each later increment skips the length char.
        int index = -1;
        // Block key, XORed with a per-position mask; the second block switches it to 52.
        int key = 35;
        // Records whether the second block is being processed, so the loop stops after it.
        boolean lastBlock = false;
        while (true) {
            index++;
            // Takes partLength chars starting just past the length char, or at 0 for the first
            // part.
            String part = data.substring(index, index + partLength);
            char[] chars = part.toCharArray();
            int position = 0;
            // Each part must hold at least one char, since the do-while touches chars[0] before it
            // checks the length.
            do {
                int mask;
                // The mask cycles with period 7 by position within the part, so position 9 uses
                // the same mask as position 2.
                switch (position % 7) {
                    case 0:
                        mask = 35;
                        break;
                    case 1:
                        mask = 49;
                        break;
                    case 2:
                        mask = 14;
                        break;
                    case 3:
                        mask = 34;
                        break;
                    case 4:
                        mask = 43;
                        break;
                    case 5:
                        mask = 54;
                        break;
                    default:
                        mask = 73;
                        break;
                }
                // Each char is XORed with key ^ mask; in the first block at position 2 that is 35
                // ^ 14 = 45.
                chars[position] = (char) (chars[position] ^ (key ^ mask));
                position++;
            } while (position < chars.length);
            // Interning makes equal strings share one instance.
            strings[count++] = new String(chars).intern();
            // Moves past the current part. If data remains, the char at the new index gives the
            // next part's length, and the loop's index++ then skips it.
            if ((index += partLength) < dataLength) {
                partLength = data.charAt(index);
                continue;
            }
            // After the second block the loop ends; after the first, it reloads data, length, part
            // length, index and key for the second.
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = ""
                    .length();
            partLength = '\u001c';
            index = -1;
            key = 52;
            lastBlock = true;
        }
        // Both arrays must be assigned before the decode call below, which reads them; parsing the
        // modulus any earlier would fail.
        encoded = strings;
        decoded = new String[9];
        // helper and modulus are both set during class initialization, which finishes before any
        // constructor or static method of this class can run.
        helper = new k();
        // Parses the decoded entry in base 16. The slot and key come from the two constant
        // expressions and the low 32 bits of seed.
        modulus = new BigInteger(decode(211940190 - (char) -32542, 211940190 - (char) -9890, (int) seed), 16);
    }

    /**
     * Decodes table entry (id ^ keyPart2 ^ 0x1821) & 0xffff once and caches it. Later calls for
     * the same slot return the cached string whatever keyPart1 they pass. The slot must be below
     * 9, or the array access throws.
     */
    private static String decode(int id, int keyPart1, int keyPart2) {
        // For example, id 0x1823 with keyPart2 0 gives slot 0x1823 ^ 0x1821 = 2.
        int slot = (id ^ keyPart2 ^ 0x1821) & 0xffff;
        // The cache is checked and filled without locking, so two threads may both decode a slot,
        // and the later store replaces the earlier one.
        if (decoded[slot] == null) {
            char[] chars = encoded[slot].toCharArray();
            int shift;
            // The low byte of the first char picks a value from a 256-entry table; that value is
            // subtracted from both starting keys below.
            switch (chars[0] & 0xff) {
                case 0:
                    shift = 60;
                    break;
                case 1:
                    shift = 135;
                    break;
                case 2:
                    shift = 34;
                    break;
                case 3:
                    shift = 17;
                    break;
                case 4:
                    shift = 69;
                    break;
                case 5:
                    shift = 68;
                    break;
                case 6:
                    shift = 164;
                    break;
                case 7:
                    shift = 146;
                    break;
                case 8:
                    shift = 104;
                    break;
                case 9:
                    shift = 176;
                    break;
                case 10:
                    shift = 130;
                    break;
                case 11:
                    shift = 6;
                    break;
                case 12:
                    shift = 84;
                    break;
                case 13:
                    shift = 227;
                    break;
                case 14:
                    shift = 113;
                    break;
                case 15:
                    shift = 7;
                    break;
                case 16:
                    shift = 170;
                    break;
                case 17:
                    shift = 112;
                    break;
                case 18:
                    shift = 37;
                    break;
                case 19:
                    shift = 172;
                    break;
                case 20:
                    shift = 62;
                    break;
                case 21:
                    shift = 71;
                    break;
                case 22:
                    shift = 81;
                    break;
                case 23:
                    shift = 182;
                    break;
                case 24:
                    shift = 42;
                    break;
                case 25:
                    shift = 242;
                    break;
                case 26:
                    shift = 255;
                    break;
                case 27:
                    shift = 131;
                    break;
                case 28:
                    shift = 114;
                    break;
                case 29:
                    shift = 217;
                    break;
                case 30:
                    shift = 213;
                    break;
                case 31:
                    shift = 159;
                    break;
                case 32:
                    shift = 61;
                    break;
                case 33:
                    shift = 13;
                    break;
                case 34:
                    shift = 248;
                    break;
                case 35:
                    shift = 93;
                    break;
                case 36:
                    shift = 77;
                    break;
                case 37:
                    shift = 136;
                    break;
                case 38:
                    shift = 57;
                    break;
                case 39:
                    shift = 178;
                    break;
                case 40:
                    shift = 197;
                    break;
                case 41:
                    shift = 82;
                    break;
                case 42:
                    shift = 152;
                    break;
                case 43:
                    shift = 8;
                    break;
                case 44:
                    shift = 107;
                    break;
                case 45:
                    shift = 12;
                    break;
                case 46:
                    shift = 207;
                    break;
                case 47:
                    shift = 220;
                    break;
                case 48:
                    shift = 27;
                    break;
                case 49:
                    shift = 186;
                    break;
                case 50:
                    shift = 219;
                    break;
                case 51:
                    shift = 38;
                    break;
                case 52:
                    shift = 9;
                    break;
                case 53:
                    shift = 160;
                    break;
                case 54:
                    shift = 216;
                    break;
                case 55:
                    shift = 100;
                    break;
                case 56:
                    shift = 232;
                    break;
                case 57:
                    shift = 49;
                    break;
                case 58:
                    shift = 191;
                    break;
                case 59:
                    shift = 102;
                    break;
                case 60:
                    shift = 99;
                    break;
                case 61:
                    shift = 187;
                    break;
                case 62:
                    shift = 167;
                    break;
                case 63:
                    shift = 117;
                    break;
                case 64:
                    shift = 179;
                    break;
                case 65:
                    shift = 22;
                    break;
                case 66:
                    shift = 142;
                    break;
                case 67:
                    shift = 201;
                    break;
                case 68:
                    shift = 24;
                    break;
                case 69:
                    shift = 193;
                    break;
                case 70:
                    shift = 150;
                    break;
                case 71:
                    shift = 147;
                    break;
                case 72:
                    shift = 173;
                    break;
                case 73:
                    shift = 190;
                    break;
                case 74:
                    shift = 109;
                    break;
                case 75:
                    shift = 156;
                    break;
                case 76:
                    shift = 35;
                    break;
                case 77:
                    shift = 19;
                    break;
                case 78:
                    shift = 92;
                    break;
                case 79:
                    shift = 140;
                    break;
                case 80:
                    shift = 208;
                    break;
                case 81:
                    shift = 5;
                    break;
                case 82:
                    shift = 144;
                    break;
                case 83:
                    shift = 0;
                    break;
                case 84:
                    shift = 155;
                    break;
                case 85:
                    shift = 226;
                    break;
                case 86:
                    shift = 231;
                    break;
                case 87:
                    shift = 21;
                    break;
                case 88:
                    shift = 50;
                    break;
                case 89:
                    shift = 149;
                    break;
                case 90:
                    shift = 116;
                    break;
                case 91:
                    shift = 10;
                    break;
                case 92:
                    shift = 209;
                    break;
                case 93:
                    shift = 128;
                    break;
                case 94:
                    shift = 111;
                    break;
                case 95:
                    shift = 123;
                    break;
                case 96:
                    shift = 202;
                    break;
                case 97:
                    shift = 145;
                    break;
                case 98:
                    shift = 243;
                    break;
                case 99:
                    shift = 180;
                    break;
                case 100:
                    shift = 65;
                    break;
                case 101:
                    shift = 25;
                    break;
                case 102:
                    shift = 30;
                    break;
                case 103:
                    shift = 183;
                    break;
                case 104:
                    shift = 20;
                    break;
                case 105:
                    shift = 175;
                    break;
                case 106:
                    shift = 211;
                    break;
                case 107:
                    shift = 244;
                    break;
                case 108:
                    shift = 127;
                    break;
                case 109:
                    shift = 185;
                    break;
                case 110:
                    shift = 33;
                    break;
                case 111:
                    shift = 205;
                    break;
                case 112:
                    shift = 165;
                    break;
                case 113:
                    shift = 196;
                    break;
                case 114:
                    shift = 228;
                    break;
                case 115:
                    shift = 53;
                    break;
                case 116:
                    shift = 45;
                    break;
                case 117:
                    shift = 253;
                    break;
                case 118:
                    shift = 154;
                    break;
                case 119:
                    shift = 15;
                    break;
                case 120:
                    shift = 89;
                    break;
                case 121:
                    shift = 132;
                    break;
                case 122:
                    shift = 194;
                    break;
                case 123:
                    shift = 230;
                    break;
                case 124:
                    shift = 204;
                    break;
                case 125:
                    shift = 73;
                    break;
                case 126:
                    shift = 56;
                    break;
                case 127:
                    shift = 138;
                    break;
                case 128:
                    shift = 153;
                    break;
                case 129:
                    shift = 1;
                    break;
                case 130:
                    shift = 118;
                    break;
                case 131:
                    shift = 225;
                    break;
                case 132:
                    shift = 158;
                    break;
                case 133:
                    shift = 44;
                    break;
                case 134:
                    shift = 198;
                    break;
                case 135:
                    shift = 2;
                    break;
                case 136:
                    shift = 74;
                    break;
                case 137:
                    shift = 80;
                    break;
                case 138:
                    shift = 174;
                    break;
                case 139:
                    shift = 246;
                    break;
                case 140:
                    shift = 76;
                    break;
                case 141:
                    shift = 236;
                    break;
                case 142:
                    shift = 245;
                    break;
                case 143:
                    shift = 238;
                    break;
                case 144:
                    shift = 46;
                    break;
                case 145:
                    shift = 86;
                    break;
                case 146:
                    shift = 210;
                    break;
                case 147:
                    shift = 121;
                    break;
                case 148:
                    shift = 36;
                    break;
                case 149:
                    shift = 94;
                    break;
                case 150:
                    shift = 189;
                    break;
                case 151:
                    shift = 79;
                    break;
                case 152:
                    shift = 218;
                    break;
                case 153:
                    shift = 192;
                    break;
                case 154:
                    shift = 63;
                    break;
                case 155:
                    shift = 4;
                    break;
                case 156:
                    shift = 90;
                    break;
                case 157:
                    shift = 32;
                    break;
                case 158:
                    shift = 199;
                    break;
                case 159:
                    shift = 134;
                    break;
                case 160:
                    shift = 223;
                    break;
                case 161:
                    shift = 85;
                    break;
                case 162:
                    shift = 83;
                    break;
                case 163:
                    shift = 119;
                    break;
                case 164:
                    shift = 106;
                    break;
                case 165:
                    shift = 31;
                    break;
                case 166:
                    shift = 39;
                    break;
                case 167:
                    shift = 16;
                    break;
                case 168:
                    shift = 247;
                    break;
                case 169:
                    shift = 151;
                    break;
                case 170:
                    shift = 115;
                    break;
                case 171:
                    shift = 188;
                    break;
                case 172:
                    shift = 98;
                    break;
                case 173:
                    shift = 214;
                    break;
                case 174:
                    shift = 171;
                    break;
                case 175:
                    shift = 3;
                    break;
                case 176:
                    shift = 87;
                    break;
                case 177:
                    shift = 235;
                    break;
                case 178:
                    shift = 241;
                    break;
                case 179:
                    shift = 96;
                    break;
                case 180:
                    shift = 95;
                    break;
                case 181:
                    shift = 181;
                    break;
                case 182:
                    shift = 55;
                    break;
                case 183:
                    shift = 41;
                    break;
                case 184:
                    shift = 125;
                    break;
                case 185:
                    shift = 91;
                    break;
                case 186:
                    shift = 64;
                    break;
                case 187:
                    shift = 250;
                    break;
                case 188:
                    shift = 122;
                    break;
                case 189:
                    shift = 29;
                    break;
                case 190:
                    shift = 162;
                    break;
                case 191:
                    shift = 110;
                    break;
                case 192:
                    shift = 28;
                    break;
                case 193:
                    shift = 249;
                    break;
                case 194:
                    shift = 75;
                    break;
                case 195:
                    shift = 233;
                    break;
                case 196:
                    shift = 105;
                    break;
                case 197:
                    shift = 222;
                    break;
                case 198:
                    shift = 252;
                    break;
                case 199:
                    shift = 126;
                    break;
                case 200:
                    shift = 237;
                    break;
                case 201:
                    shift = 67;
                    break;
                case 202:
                    shift = 139;
                    break;
                case 203:
                    shift = 72;
                    break;
                case 204:
                    shift = 224;
                    break;
                case 205:
                    shift = 137;
                    break;
                case 206:
                    shift = 18;
                    break;
                case 207:
                    shift = 215;
                    break;
                case 208:
                    shift = 206;
                    break;
                case 209:
                    shift = 23;
                    break;
                case 210:
                    shift = 169;
                    break;
                case 211:
                    shift = 254;
                    break;
                case 212:
                    shift = 108;
                    break;
                case 213:
                    shift = 212;
                    break;
                case 214:
                    shift = 251;
                    break;
                case 215:
                    shift = 26;
                    break;
                case 216:
                    shift = 168;
                    break;
                case 217:
                    shift = 141;
                    break;
                case 218:
                    shift = 43;
                    break;
                case 219:
                    shift = 195;
                    break;
                case 220:
                    shift = 48;
                    break;
                case 221:
                    shift = 11;
                    break;
                case 222:
                    shift = 203;
                    break;
                case 223:
                    shift = 59;
                    break;
                case 224:
                    shift = 163;
                    break;
                case 225:
                    shift = 200;
                    break;
                case 226:
                    shift = 143;
                    break;
                case 227:
                    shift = 54;
                    break;
                case 228:
                    shift = 184;
                    break;
                case 229:
                    shift = 221;
                    break;
                case 230:
                    shift = 88;
                    break;
                case 231:
                    shift = 97;
                    break;
                case 232:
                    shift = 177;
                    break;
                case 233:
                    shift = 58;
                    break;
                case 234:
                    shift = 14;
                    break;
                case 235:
                    shift = 66;
                    break;
                case 236:
                    shift = 166;
                    break;
                case 237:
                    shift = 40;
                    break;
                case 238:
                    shift = 239;
                    break;
                case 239:
                    shift = 148;
                    break;
                case 240:
                    shift = 124;
                    break;
                case 241:
                    shift = 161;
                    break;
                case 242:
                    shift = 101;
                    break;
                case 243:
                    shift = 240;
                    break;
                case 244:
                    shift = 51;
                    break;
                case 245:
                    shift = 47;
                    break;
                case 246:
                    shift = 133;
                    break;
                case 247:
                    shift = 70;
                    break;
                case 248:
                    shift = 120;
                    break;
                case 249:
                    shift = 78;
                    break;
                case 250:
                    shift = 229;
                    break;
                case 251:
                    shift = 157;
                    break;
                case 252:
                    shift = 129;
                    break;
                case 253:
                    shift = 52;
                    break;
                case 254:
                    shift = 234;
                    break;
                default:
                    shift = 103;
                    break;
            }
            // keyPart1 and keyPart2 together supply both starting keys: the low byte for even
            // positions and the second byte for odd ones.
            int mixed = keyPart1 ^ keyPart2;
            // Subtracts shift modulo 256. A low byte of 16 with shift 60 gives -44, which is
            // corrected to 212.
            int evenKey = (mixed & 0xff) - shift;
            if (evenKey < 0) {
                evenKey += 256;
            }
            // Masking with 0xffff and shifting right by 8 keeps only bits 8–15, so higher bits of
            // mixed are ignored.
            int oddKey = ((mixed & 0xffff) >>> 8) - shift;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // Even and odd positions use separate running keys. Each key is updated from the char
            // it just produced, so every char depends on all earlier chars of the same parity.
            for (int index = 0; index < chars.length; index++) {
                char current = chars[index];
                if (index % 2 == 0) {
                    chars[index] = (char) (current ^ evenKey);
                    // Rotates the 8-bit key right by 3 and XORs in the newly decoded char, so key
                    // 1 rotates to 32 before the XOR. The & 0xff keeps the key within a byte.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[index]) & 0xff;
                } else {
                    chars[index] = (char) (current ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[index]) & 0xff;
                }
            }
            // Stores the decoded string so this slot is decoded only once per class in the absence
            // of a race.
            decoded[slot] = new String(chars).intern();
        }
        return decoded[slot];
    }

    /**
     * Calls the linked site in cell 0 with (p, seed) and returns its String. The first call
     * bootstraps the site through bootstrapHandle with an empty name and the (long, long)String
     * type. A LinkageError is stored in the cell instead, so every later call rethrows it without
     * retrying.
     */
    private static String stringLink0(long p, long seed) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                // Linkage.bootstrap checks that the site's target type equals stringType(), which
                // must match the invokeExact call below exactly.
                cell = Linkage.store(0, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", stringType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(0, null, e);
            }
        }
        try {
            // invokeExact needs the call's static types to equal the target type. The (String)
            // cast and the two long arguments form (long, long)String; without the cast the call
            // would fail with WrongMethodTypeException.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p, seed);
        } catch (Throwable t) {
            // Any Throwable, checked or not, escapes unchanged through rethrow; the throw keyword
            // here only satisfies the compiler's flow checks.
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Finds the static method a on class s with the bootstrap type and caches the handle in cell
     * 1, which every link helper shares.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.store(1, MethodHandles.lookup().findStatic(fleet.common.document.s.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A reflective failure is turned into a matching LinkageError by failure, so it
                // can be cached and rethrown like other link errors.
                cell = Linkage.store(1, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                cell = Linkage.store(1, null, e2);
            }
        }
        // get() returns the handle or throws the cached error.
        return (MethodHandle) cell.get();
    }

    /**
     * (Lookup, String, MethodType)CallSite is the standard invokedynamic bootstrap signature, and
     * findStatic needs the type to match exactly.
     */
    private static MethodType bootstrapType() {
        Class<?>[] clsArr = new Class<?>[3];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, clsArr);
    }

    private static MethodType stringType() {
        // The four String helpers (stringLink0, 7, 12 and 29) use this type, and it must match
        // their argument types and cast.
        return MethodType.methodType(String.class, new Class[]{Long.TYPE, Long.TYPE});
    }

    /**
     * Uses cell 2, passing (Object, long, long) and expecting an int. The constructor calls it
     * with secondary and keeps only bit 0.
     */
    private static int intLink1(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.store(2, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", intType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(2, null, e);
            }
        }
        try {
            // The (int) cast makes the exact call's return type int, matching intType().
            return ((int) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed));
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static MethodType intType() {
        // Shared by the six int helpers that take an object: intLink1, 8, 9, 15, 18 and 21.
        return MethodType.methodType(Integer.TYPE, new Class[]{Object.class, Long.TYPE, Long.TYPE});
    }

    /**
     * Uses cell 3. Passes the caught exception as an Object with p and seed, and returns the
     * IllegalArgumentException to throw in its place.
     */
    private static IllegalArgumentException exceptionLink2(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.store(3, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(3, null, e);
            }
        }
        try {
            // The parameter is declared Object, so the exception reaches invokeExact with static
            // type Object, as exceptionType() requires.
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static MethodType exceptionType() {
        // Shared by every exceptionLink helper in the class.
        return MethodType.methodType(IllegalArgumentException.class, new Class[]{Object.class, Long.TYPE, Long.TYPE});
    }

    /**
     * Uses cell 4 and routes the constructor's rejection; it receives a newly built exception
     * rather than a caught one.
     */
    private static IllegalArgumentException exceptionLink3(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.store(4, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(4, null, e);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 5 and routes failures of helper.X_3 in the constructor.
     */
    private static IllegalArgumentException exceptionLink4(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.store(5, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(5, null, e);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 6 and takes only (p, seed). The constructor adds one to its result and passes the
     * sum to voidLink6.
     */
    private static int intLink5(long p, long seed) {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.store(6, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", intLongType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(6, null, e);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static MethodType intLongType() {
        // Used only by intLink5.
        return MethodType.methodType(Integer.TYPE, new Class[]{Long.TYPE, Long.TYPE});
    }

    /**
     * Uses cell 7. The invokeExact call has no cast and its result is unused, so the call's type
     * returns void, matching voidType().
     */
    private static void voidLink6(int value, long p, long seed) {
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {
            try {
                cell = Linkage.store(7, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", voidType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(7, null, e);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(value, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static MethodType voidType() {
        // Used only by voidLink6, whose int argument is intLink5's result plus one.
        return MethodType.methodType(Void.TYPE, new Class[]{Integer.TYPE, Long.TYPE, Long.TYPE});
    }

    /**
     * Uses cell 8 and is the flag lookup for checkAgainstModulus, where only null versus non-null
     * is used.
     */
    private static String stringLink7(long p, long seed) {
        Linkage cell = Linkage.cells.get(8);
        if (cell == null) {
            try {
                cell = Linkage.store(8, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", stringType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 9 and measures value in checkAgainstModulus; bit 0 of its result is the answer
     * when that method's flag is null.
     */
    private static int intLink8(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(9);
        if (cell == null) {
            try {
                cell = Linkage.store(9, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", intType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(9, null, e);
            }
        }
        try {
            return ((int) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed));
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 10 and measures modulus. It shares intLink8's p constant but is linked separately.
     */
    private static int intLink9(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(10);
        if (cell == null) {
            try {
                cell = Linkage.store(10, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", intType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(10, null, e);
            }
        }
        try {
            return ((int) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed));
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 11 and wraps failures of the two measurements in checkAgainstModulus.
     */
    private static IllegalArgumentException exceptionLink10(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(11);
        if (cell == null) {
            try {
                cell = Linkage.store(11, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(11, null, e);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 12 and has the same shape and lazy linking as the other exception routes.
     */
    private static IllegalArgumentException exceptionLink11(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(12);
        if (cell == null) {
            try {
                cell = Linkage.store(12, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(12, null, e);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 13 and is the flag lookup for normalize.
     */
    private static String stringLink12(long p, long seed) {
        Linkage cell = Linkage.cells.get(13);
        if (cell == null) {
            try {
                cell = Linkage.store(13, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", stringType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 14 and links on first call like the other exception routes.
     */
    private static IllegalArgumentException exceptionLink13(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(14);
        if (cell == null) {
            try {
                cell = Linkage.store(14, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(14, null, e);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 15 and routes helper.X failures on normalize's skipProbe path.
     */
    private static IllegalArgumentException exceptionLink14(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(15);
        if (cell == null) {
            try {
                cell = Linkage.store(15, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(15, null, e);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 16; bit 0 of its result is normalize's first gate.
     */
    private static int intLink15(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(16);
        if (cell == null) {
            try {
                cell = Linkage.store(16, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", intType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(16, null, e);
            }
        }
        try {
            return ((int) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed));
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 17 and links on first call like the other exception routes.
     */
    private static IllegalArgumentException exceptionLink16(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(17);
        if (cell == null) {
            try {
                cell = Linkage.store(17, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(17, null, e);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 18 and routes the exception thrown when intLink15's bit is 0.
     */
    private static IllegalArgumentException exceptionLink17(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(18);
        if (cell == null) {
            try {
                cell = Linkage.store(18, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(18, null, e);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 19 and returns the measurement compared against the Flags limit.
     */
    private static int intLink18(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(19);
        if (cell == null) {
            try {
                cell = Linkage.store(19, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", intType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(19, null, e);
            }
        }
        try {
            return ((int) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed));
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 20 and is the first of two routes applied to an intLink18 failure; its result
     * feeds exceptionLink20.
     */
    private static IllegalArgumentException exceptionLink19(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(20);
        if (cell == null) {
            try {
                cell = Linkage.store(20, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(20, null, e);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 21. It is the outer route for intLink18 failures and also routes the over-limit
     * exception.
     */
    private static IllegalArgumentException exceptionLink20(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(21);
        if (cell == null) {
            try {
                cell = Linkage.store(21, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(21, null, e);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 22 and shares intLink18's p constant but its own cell; normalize halves its result
     * to get sizeFor's input.
     */
    private static int intLink21(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(22);
        if (cell == null) {
            try {
                cell = Linkage.store(22, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", intType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(22, null, e);
            }
        }
        try {
            return ((int) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed));
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 23 and links on first call like the other exception routes.
     */
    private static IllegalArgumentException exceptionLink22(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(23);
        if (cell == null) {
            try {
                cell = Linkage.store(23, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(23, null, e);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 24 and is the inner route for exceptions from the probe.
     */
    private static IllegalArgumentException exceptionLink23(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(24);
        if (cell == null) {
            try {
                cell = Linkage.store(24, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(24, null, e);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 25. It is the outer route for probe exceptions and also routes the failed-probe
     * exception.
     */
    private static IllegalArgumentException exceptionLink24(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(25);
        if (cell == null) {
            try {
                cell = Linkage.store(25, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(25, null, e);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 26 and links on first call like the other exception routes.
     */
    private static IllegalArgumentException exceptionLink25(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(26);
        if (cell == null) {
            try {
                cell = Linkage.store(26, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(26, null, e);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 27 and routes the exception thrown when checkAgainstModulus answers true, or, for
     * a negative seed, when the Flags limit is non-zero.
     */
    private static IllegalArgumentException exceptionLink26(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(27);
        if (cell == null) {
            try {
                cell = Linkage.store(27, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(27, null, e);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 28 and links on first call like the other exception routes.
     */
    private static IllegalArgumentException exceptionLink27(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(28);
        if (cell == null) {
            try {
                cell = Linkage.store(28, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(28, null, e);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 29 and links on first call like the other exception routes.
     */
    private static IllegalArgumentException exceptionLink28(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(29);
        if (cell == null) {
            try {
                cell = Linkage.store(29, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(29, null, e);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 30 and is the flag lookup for sizeFor, which uses only its nullness.
     */
    private static String stringLink29(long p, long seed) {
        Linkage cell = Linkage.cells.get(30);
        if (cell == null) {
            try {
                cell = Linkage.store(30, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", stringType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(30, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 31 and links on first call like the other exception routes.
     */
    private static IllegalArgumentException exceptionLink30(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(31);
        if (cell == null) {
            try {
                cell = Linkage.store(31, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(31, null, e);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 32 and links on first call like the other exception routes.
     */
    private static IllegalArgumentException exceptionLink31(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(32);
        if (cell == null) {
            try {
                cell = Linkage.store(32, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(32, null, e);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 33 and links on first call like the other exception routes.
     */
    private static IllegalArgumentException exceptionLink32(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(33);
        if (cell == null) {
            try {
                cell = Linkage.store(33, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(33, null, e);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 34 and links on first call like the other exception routes.
     */
    private static IllegalArgumentException exceptionLink33(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(34);
        if (cell == null) {
            try {
                cell = Linkage.store(34, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(34, null, e);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Uses cell 35, the last of the 36 slots in Linkage.cells.
     */
    private static IllegalArgumentException exceptionLink34(Object iv, long p, long seed) {
        Linkage cell = Linkage.cells.get(35);
        if (cell == null) {
            try {
                cell = Linkage.store(35, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), (String) "", exceptionType()), null);
            } catch (LinkageError e) {
                cell = Linkage.store(35, null, e);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) cell.get()).getTarget().invokeExact(iv, p, seed);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * One cached linkage outcome: either a value, such as a CallSite or the bootstrap
     * MethodHandle, or the LinkageError that linking raised.
     */
    private static final class Linkage {
        /**
         * Slots 0 and 2–35 hold the call sites of the link helpers, and slot 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(36);
        final LinkageError error;
        final Object value;

        /**
         * Callers pass exactly one non-null argument; get() checks error first.
         */
        Linkage(Object value2, LinkageError error2) {
            this.value = value2;
            this.error = error2;
        }

        static Linkage store(int index, Object value2, LinkageError error2) {
            // compareAndSet writes only into an empty slot, so when threads race the first stored
            // outcome wins and every caller gets that one, even if its own attempt differed.
            cells.compareAndSet(index, null, new Linkage(value2, error2));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown on every call, so a failed link is never retried while the
            // class is loaded.
            if (this.error == null) {
                return this.value;
            }
            throw this.error;
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
         * anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError error;
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is e's own cause when there is one, and e itself otherwise.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Throws t under an erased type parameter, so the cast is unchecked and checked exceptions
         * pass through without being declared; it never returns normally.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type). It returns the result only if
         * that is a CallSite whose target type equals args[2]; otherwise it throws
         * ClassCastException or WrongMethodTypeException, which the catch below wraps.
         */
        static Object bootstrap(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) result).getTarget().type().equals(args[2])) {
                    return result;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error t) {
                // Errors pass through unwrapped. Other throwables become BootstrapMethodError,
                // which is itself a LinkageError, so the helpers' catch blocks store it.
                throw t;
            } catch (Throwable t2) {
                throw new BootstrapMethodError(t2);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is Lookup, invokes it with
         * args, then passes the result through MethodHandles.identity for the class in args[2],
         * which casts it to that class.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error t) {
                throw t;
            } catch (Throwable t2) {
                throw new BootstrapMethodError(t2);
            }
        }
    }
}
