/*
 * Reads named flags and integer settings and interprets their text. isEnabled, check and getInt
 * each derive per-call keys from a caller-supplied long by XOR with constants. Each then fetches
 * the raw string through lookup and hands it to matchesTrue, matches or Integer.parseInt. lookup
 * consults a value from a linked call site, then a per-thread override map, then a second linked
 * call site. Every guard, resolve and rethrow helper builds a CallSite through the bootstrap
 * handle on first use. It caches that site, or the LinkageError from building it, in its own slot
 * of the shared Linkage.cells array, so later calls on any thread reuse the first result.
 */
package com.jetbrains.X.l.X.X.X;

import com.jetbrains.X.l.X.X.s.Cell;
import fleet.common.document.s;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.AccessControlException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * All members are static; the only mutable state is the per-thread override map and the link cache
 * in Linkage.cells, both reached through static fields.
 */
public class Flags {
    /**
     * Holds, per thread, a Map from flag name to String value that lookup reads after its first
     * source gives null for a positive key; it is raw-typed, so lookup casts both the map and its
     * values, and nothing in this class sets it, so each thread reads null until a map is set.
     */
    private static final ThreadLocal threadValue = new ThreadLocal();

    /**
     * Returns true only when the looked-up text passes matchesTrue under the derived match key;
     * the two keys come from one caller key XORed with different constants, so lookup and
     * matchesTrue each get their own value. An AccessControlException from either call yields
     * false; other exceptions propagate.
     */
    public static boolean isEnabled(String name, long key) {
        // The constant's top bit is clear, so lookupKey is negative exactly when key is; lookup
        // branches on that sign, and lookupKey is zero only when key equals the constant.
        long lookupKey = key ^ 0xceb0c16109bL;
        long matchKey = key ^ 0x78fe311dfe6L;
        try {
            return matchesTrue(lookup(lookupKey, name), matchKey);
        } catch (AccessControlException e) {
            return false;
        }
    }

    /**
     * Resolves a flag: with a false default only "true" gives true; with a true default anything
     * but "false" gives true, an unset flag included.
     */
    public static boolean check(char high, String name, boolean defaultValue, char middle, int low) {
        // The three numeric arguments are packed into one 64-bit key.
        long callerId = (long) high << 48 | (long) middle << 48 >>> 16 | (long) low << 32 >>> 32;
        // Every constant here has bit 63 clear, so all three keys share callerId's sign, which is
        // bit 15 of high; a high of 0x8000 or more makes all three negative. For example high=1,
        // middle=2, low=3 packs to 0x0001000200000003, and low is zero-extended by the shift pair,
        // so low=-1 fills bits 0-31 only.
        long lookupKey = callerId ^ 0x1343fb857e85L;
        long trueKey = callerId ^ 0x18271482b1f8L;
        long falseKey = callerId ^ 0x161a79d6be25L;
        // guard0 runs first and uses slot 0; only whether its array is null matters here.
        Cell[] cells = guard0(-5015536052613726822L, callerId);

        // The outer catch covers only AccessControlException; an exception returned by rethrow1
        // and thrown from the inner catch also lands here and ends as false.
        try {
            // lookup runs even when guard0 returned an array, so the resolvers are invoked on
            // every call.
            String value = lookup(lookupKey, name);
            defaultOff: {
                try {
                    // A non-null guard array makes the flag text irrelevant and the caller's
                    // default wins.
                    if (cells != null) {
                        return defaultValue;
                    }
                    // A false default leaves the block and the result comes from matchesTrue; a
                    // true default falls through to the negated "false" check.
                    if (!defaultValue) {
                        break defaultOff;
                    }
                } catch (AccessControlException e) {
                    // rethrow1 receives the failure, a constant and callerId; its returned
                    // exception, not e, is what gets thrown.
                    throw rethrow1(e, -4930655713102965210L, callerId);
                }
                // With a true default the result is false only when matches accepts the text; for
                // a positive falseKey and a null guard8 result, null, "", "no" and "0" all give
                // true because their length is not 5.
                return !matches(value, falseKey);
            }
            // With a false default only text matchesTrue accepts gives true; for a non-negative
            // trueKey, null, "yes" and "1" all give false.
            return matchesTrue(value, trueKey);
        } catch (AccessControlException e) {
            // An AccessControlException from lookup or either matcher makes the flag read as off,
            // even when defaultValue is true.
            return false;
        }
    }

    /**
     * Returns defaultValue only when guard2 gives null and the looked-up text is null; otherwise
     * the text goes straight to Integer.parseInt. So "42" gives 42, while " 42", "4.2" or "" throw
     * NumberFormatException to the caller, since only AccessControlException is caught, and only
     * around the null check.
     */
    public static int getInt(long key, String name, int defaultValue) {
        long lookupKey = key ^ 0x2d0dd3d9467eL;
        // guard2 runs before lookup, so a linking failure cached in slot 3 is thrown before any
        // flag source is read.
        Cell[] cells = guard2(-9034780750052391583L, key);
        String value = lookup(lookupKey, name);
        String text;
        try {
            text = value;
            // A non-null guard array skips the null check, so a missing value reaches parseInt as
            // null, which throws NumberFormatException.
            if (cells == null) {
                if (text == null) {
                    return defaultValue;
                }
                text = value;
            }
        } catch (AccessControlException e) {
            // The helper's returned exception is what leaves getInt; rethrow3 links slot 4.
            throw rethrow3(e, -8977375489200787747L, key);
        }
        return Integer.parseInt(text);
    }

    /**
     * For a positive key the result is the first non-null of three sources: resolve4 given a Probe
     * for the name, the calling thread's override map, then resolve7 given a PropertyGetter for
     * the name, whose result is returned even when null. Both resolvers get the same constant and
     * key, and an AccessControlException at either null check goes through rethrow5 or rethrow6.
     */
    public static String lookup(long key, String name) {
        // resolve4 is invoked on every call whatever the key's sign, so slot 5 is linked on the
        // first lookup.
        String resolved = (String) resolve4(new Probe(name), -4244722750121856252L, key);
        Object current;
        found: {
            try {
                current = resolved;
                // A negative key skips both the early return and the thread map here, and later
                // skips the key > 0 branch as well.
                if (key < 0L) {
                    break found;
                }
                // For a non-negative key a non-null first result wins outright, so neither the
                // thread map nor resolve7 is consulted.
                if (current != null) {
                    return resolved;
                }
            } catch (AccessControlException e) {
                throw rethrow5(e, -4244684965679585117L, key);
            }
            // Reached only for a non-negative key whose first result was null; the map belongs to
            // the calling thread, so overrides set on one thread are invisible to others.
            current = threadValue.get();
        }

        Map overrides = (Map) current;
        Object result = overrides;
        // A zero key skips this branch; with no map set for the thread it then returns null.
        if (key > 0L) {
            if (result != null) {
                // A name absent from the map, or mapped to null, gives null here and falls through
                // to resolve7 instead of returning.
                String value = (String) overrides.get(name);
                try {
                    if (key < 0L) {
                        return value;
                    }
                    if (value != null) {
                        return value;
                    }
                } catch (AccessControlException e) {
                    throw rethrow6(e, -4244684965679585117L, key);
                }
            }
            // Last source, reached when the thread has no map or no value for the name; a null
            // here means all three sources gave nothing.
            result = resolve7(new PropertyGetter(name), -4244722750121856252L, key);
        }
        return (String) result;
    }

    // Checks, character by character and ignoring case, whether the value reads "false".
    private static boolean matches(String value, long serial) {
        // guard8 uses slot 9; when it returns an array every character comparison below is
        // skipped, and the last step decides alone: true if the length is 5, otherwise the low bit
        // of the character at index 4.
        Cell[] cells = guard8(306291584974816191L, serial);
        String text;
        try {
            text = value;
            // For a positive serial with no guard array, null text is rejected before any
            // character is read.
            if (serial > 0L && cells == null) {
                if (text == null) {
                    return false;
                }
                text = value;
            }
        } catch (AccessControlException e) {
            throw rethrow9(e, 412040723402713091L, serial);
        }

        // current and expected carry one pending comparison from step to step: each block compares
        // the pair left by the previous one, then loads the next character and its first expected
        // code.
        int current;
        int expected;
        try {
            current = text.length();
            expected = 5;
            // Only exactly five characters can match; "no" (length 2) returns false here for a
            // positive serial with a null guard result.
            if (serial > 0L && cells == null) {
                if (current != expected) {
                    return false;
                }
                current = value.charAt(0);
                expected = 102;
            }
        } catch (AccessControlException e) {
            // Each catch in this method threads the failure through a run of rethrow helpers: each
            // helper's result is thrown, caught as the next input, and the last result escapes.
            // Here the run is rethrow10 then rethrow31.
            AccessControlException failure = e;
            try {
                throw rethrow10(failure, 412040723402713091L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            throw rethrow31(failure, 412040723402713091L, serial);
        }

        try {
            // Index 0: after a mismatch with the first expected code the character is compared
            // with a second code, which is how case is ignored; only a miss on both returns false,
            // and only for a positive serial with no guard array.
            first: {
                if (cells != null) {
                    break first;
                }
                if (current != expected) {
                    current = value.charAt(0);
                    expected = 70;
                    // A non-positive serial leaves without rejecting, so the pair for index 0 is
                    // still pending when the next block compares it.
                    if (serial <= 0L || cells != null) {
                        break first;
                    }
                    if (current != expected) {
                        return false;
                    }
                }
                // Reached once index 0 matched either code; the pair for index 1 becomes pending.
                current = value.charAt(1);
                expected = 97;
            }
        } catch (AccessControlException e) {
            // Run for the index 0 step: rethrow27 to rethrow30, in that order.
            AccessControlException failure = e;
            try {
                throw rethrow27(failure, 412040723402713091L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            try {
                throw rethrow28(failure, 412040723402713091L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            try {
                throw rethrow29(failure, 412040723402713091L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            throw rethrow30(failure, 412040723402713091L, serial);
        }

        try {
            // Index 1, same two-code comparison; on success the pair for index 2 becomes pending.
            second: {
                if (cells != null) {
                    break second;
                }
                if (current != expected) {
                    current = value.charAt(1);
                    expected = 65;
                    if (serial <= 0L || cells != null) {
                        break second;
                    }
                    if (current != expected) {
                        return false;
                    }
                }
                current = value.charAt(2);
                expected = 108;
            }
        } catch (AccessControlException e) {
            // Run for the index 1 step: rethrow23 to rethrow26.
            AccessControlException failure = e;
            try {
                throw rethrow23(failure, 412040723402713091L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            try {
                throw rethrow24(failure, 412040723402713091L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            try {
                throw rethrow25(failure, 412040723402713091L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            throw rethrow26(failure, 412040723402713091L, serial);
        }

        try {
            // Index 2; unlike the other blocks the exit tests serial < 0, so a zero serial still
            // reaches the rejecting compare.
            third: {
                if (cells != null) {
                    break third;
                }
                if (current != expected) {
                    current = value.charAt(2);
                    expected = 76;
                    if (serial < 0L || cells != null) {
                        break third;
                    }
                    if (current != expected) {
                        return false;
                    }
                }
                current = value.charAt(3);
                expected = 115;
            }
        } catch (AccessControlException e) {
            // Run for the index 2 step: rethrow19 to rethrow22.
            AccessControlException failure = e;
            try {
                throw rethrow19(failure, 412040723402713091L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            try {
                throw rethrow20(failure, 412040723402713091L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            try {
                throw rethrow21(failure, 412040723402713091L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            throw rethrow22(failure, 412040723402713091L, serial);
        }

        try {
            // Index 3; on success the character at index 4 and its first code become pending for
            // the last step.
            fourth: {
                if (cells != null) {
                    break fourth;
                }
                if (current != expected) {
                    current = value.charAt(3);
                    expected = 83;
                    if (serial <= 0L || cells != null) {
                        break fourth;
                    }
                    if (current != expected) {
                        return false;
                    }
                }
                current = value.charAt(4);
                if (cells != null) {
                    return (current & 1) != 0;
                }
                expected = 101;
            }
        } catch (AccessControlException e) {
            // Run for the index 3 step: five helpers, rethrow14 to rethrow18.
            AccessControlException failure = e;
            try {
                throw rethrow14(failure, 412040723402713091L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            try {
                throw rethrow15(failure, 412040723402713091L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            try {
                throw rethrow16(failure, 412040723402713091L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            try {
                throw rethrow17(failure, 412040723402713091L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            throw rethrow18(failure, 412040723402713091L, serial);
        }

        try {
            // A match with the first code at index 4 completes the word; otherwise index 4 is read
            // again and tested against the second code.
            if (current == expected) {
                return true;
            }
            current = value.charAt(4);
            if (cells != null) {
                return (current & 1) != 0;
            }
            // Reached with no guard array, so only the second code can still succeed.
            return current == 69;
        } catch (AccessControlException e) {
            // Run for the index 4 step: rethrow11 to rethrow13.
            AccessControlException failure = e;
            try {
                throw rethrow11(failure, 412040723402713091L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            try {
                throw rethrow12(failure, 412040723402713091L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            throw rethrow13(failure, 412040723402713091L, serial);
        }
    }

    // Checks, character by character and ignoring case, whether the value reads "true".
    private static boolean matchesTrue(String value, long serial) {
        // Unlike matches there is no guard call; the sign of serial decides which checks run: null
        // is rejected for serial >= 0, the length check needs serial > 0, and for a positive
        // serial each index passes on either its numeric code or the uppercase char literal, so
        // "TRUE" passes on the literal at every index.
        int current;
        int expected;
        try {
            String text = value;
            if (serial >= 0L) {
                if (text == null) {
                    return false;
                }
                text = value;
            }
            current = text.length();
            expected = 4;
            // With a positive serial any length but 4 returns false before characters are read;
            // "TRUTH" (5) stops here.
            if (serial > 0L && current != expected) {
                return false;
            }
        } catch (AccessControlException e) {
            // Run for the null and length step: rethrow32 then rethrow41.
            AccessControlException failure = e;
            try {
                throw rethrow32(failure, 750644180614506462L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            throw rethrow41(failure, 750644180614506462L, serial);
        }

        try {
            // Index 0 is tested against its numeric code first and only on a mismatch against the
            // literal; a negative serial skips both the load and the compare.
            if (serial > 0L) {
                current = value.charAt(0);
                expected = 116;
            }
            first: {
                if (serial < 0L) {
                    break first;
                }
                if (current != expected && value.charAt(0) != 'T') {
                    return false;
                }
                current = value.charAt(1);
                expected = 114;
            }
        } catch (AccessControlException e) {
            // Run for the index 0 step: rethrow33 to rethrow40; rethrow35 to rethrow40 also serve
            // the later steps, so their slots are shared between steps.
            AccessControlException failure = e;
            try {
                throw rethrow33(failure, 750644180614506462L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            try {
                throw rethrow34(failure, 750644180614506462L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            try {
                throw rethrow35(failure, 750644180614506462L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            try {
                throw rethrow36(failure, 750644180614506462L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            try {
                throw rethrow37(failure, 750644180614506462L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            try {
                throw rethrow38(failure, 750644180614506462L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            try {
                throw rethrow39(failure, 750644180614506462L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            throw rethrow40(failure, 750644180614506462L, serial);
        }

        try {
            // Index 1, same two-way test; the pair for index 2 becomes pending.
            second: {
                if (serial < 0L) {
                    break second;
                }
                if (current != expected && value.charAt(1) != 'R') {
                    return false;
                }
                current = value.charAt(2);
                expected = 117;
            }
        } catch (AccessControlException e) {
            // Run for the index 1 step: rethrow35 to rethrow40.
            AccessControlException failure = e;
            try {
                throw rethrow35(failure, 750644180614506462L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            try {
                throw rethrow36(failure, 750644180614506462L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            try {
                throw rethrow37(failure, 750644180614506462L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            try {
                throw rethrow38(failure, 750644180614506462L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            try {
                throw rethrow39(failure, 750644180614506462L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            throw rethrow40(failure, 750644180614506462L, serial);
        }

        try {
            third: {
                // Index 2; here the exit tests serial <= 0, so a zero serial skips this compare
                // though it ran the two before.
                if (serial <= 0L) {
                    break third;
                }
                if (current != expected && value.charAt(2) != 'U') {
                    return false;
                }
                current = value.charAt(3);
                if (serial <= 0L) {
                    return (current & 1) != 0;
                }
                expected = 101;
            }
        } catch (AccessControlException e) {
            // Run for the index 2 step: rethrow37 to rethrow40.
            AccessControlException failure = e;
            try {
                throw rethrow37(failure, 750644180614506462L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            try {
                throw rethrow38(failure, 750644180614506462L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            try {
                throw rethrow39(failure, 750644180614506462L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            throw rethrow40(failure, 750644180614506462L, serial);
        }

        try {
            // Index 3 passes on the pending numeric code or the literal; "TRUX" fails both and
            // gives false.
            return current == expected || value.charAt(3) == 'E';
        } catch (AccessControlException e) {
            // Run for the last step: rethrow39 then rethrow40.
            AccessControlException failure = e;
            try {
                throw rethrow39(failure, 750644180614506462L, serial);
            } catch (AccessControlException next) {
                failure = next;
            }
            throw rethrow40(failure, 750644180614506462L, serial);
        }
    }

    /**
     * Identity: returns the same exception object it receives.
     */
    private static AccessControlException unwrap(AccessControlException failure) {
        return failure;
    }

    /**
     * Links slot 0 on first use: the site comes from bootstrap() with this class's lookup, a fixed
     * name and the type (long, long) -> Cell[]. A LinkageError from linking, including one already
     * cached for the bootstrap handle, is stored instead, so later calls rethrow it without
     * relinking.
     */
    private static Cell[] guard0(long first, long second) {
        // Another thread may already have filled the slot; a cached entry is used directly.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(Cell[].class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, (Object) null, error);
            }
        }

        try {
            // invokeExact needs the call shape to match exactly, so the Cell[] cast and the two
            // primitive longs are required; Linkage.site has already checked that the target's
            // type equals this MethodType.
            return (Cell[]) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            // Any throwable, checked or not, leaves unchanged through Linkage.pass; the throw
            // keyword only lets the compiler see the method end.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to the static method "a" on s; every call site in this
     * class is built through it.
     */
    private static MethodHandle bootstrap() {
        // Every linking step calls this first; slot 1 is the only slot holding a plain
        // MethodHandle rather than a CallSite.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // findStatic fails with NoSuchMethodException unless a static method under that
                // name has exactly the type (Lookup, String, MethodType) -> CallSite.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(s.class, "a", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class)), (LinkageError) null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError subclass so they can be
                // cached like any other linkage failure.
                linked = Linkage.keep(1, (Object) null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, (Object) null, error);
            }
        }

        // Once linking has failed, every call throws the same cached LinkageError.
        return (MethodHandle) linked.get();
    }

    /**
     * Slot 2, type (Object, long, long) -> AccessControlException; check is its only caller,
     * converting a failure inside its default test.
     */
    private static AccessControlException rethrow1(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, (Object) null, error);
            }
        }

        try {
            // The returned exception is thrown by the caller, not here; a null return would make
            // that throw raise NullPointerException.
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 3, the same (long, long) -> Cell[] type as guard0 but its own site; getInt is its only
     * caller.
     */
    private static Cell[] guard2(long first, long second) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(Cell[].class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, (Object) null, error);
            }
        }

        try {
            return (Cell[]) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 4; converts a failure around getInt's null check.
     */
    private static AccessControlException rethrow3(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 5, type (Object, long, long) -> Object; lookup passes a new Probe on every call and
     * casts the result to String.
     */
    private static Object resolve4(Object request, long first, long second) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(Object.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, (Object) null, error);
            }
        }

        try {
            // No cast is needed here because the site's return type is Object itself.
            return ((CallSite) linked.get()).getTarget().invokeExact(request, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 6; converts a failure at lookup's first-result check.
     */
    private static AccessControlException rethrow5(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 7; converts a failure at lookup's thread-map check, with the same constant as rethrow5
     * but a separate site.
     */
    private static AccessControlException rethrow6(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 8, the same type and constant as resolve4 but a distinct site, given a PropertyGetter
     * instead of a Probe.
     */
    private static Object resolve7(Object request, long first, long second) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(Object.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, (Object) null, error);
            }
        }

        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(request, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 9; matches is its only caller, once per call before any character is read.
     */
    private static Cell[] guard8(long first, long second) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(Cell[].class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, (Object) null, error);
            }
        }

        try {
            return (Cell[]) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 10; converts a failure from the null check at the top of matches.
     */
    private static AccessControlException rethrow9(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 11; first of the two converters for the length step of matches.
     */
    private static AccessControlException rethrow10(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 12; opens the three-helper run for index 4 in matches.
     */
    private static AccessControlException rethrow11(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 13; middle of that run, fed rethrow11's result.
     */
    private static AccessControlException rethrow12(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 14; its result is what leaves matches from the index 4 step.
     */
    private static AccessControlException rethrow13(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 15; first of five for the index 3 step of matches.
     */
    private static AccessControlException rethrow14(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 16; second in the index 3 run.
     */
    private static AccessControlException rethrow15(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 17; third in the index 3 run.
     */
    private static AccessControlException rethrow16(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 18; fourth in the index 3 run.
     */
    private static AccessControlException rethrow17(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 19; its result leaves matches from the index 3 step.
     */
    private static AccessControlException rethrow18(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 20; opens the four-helper run for index 2 in matches.
     */
    private static AccessControlException rethrow19(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 21; second in the index 2 run.
     */
    private static AccessControlException rethrow20(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 22; third in the index 2 run.
     */
    private static AccessControlException rethrow21(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 23; ends the index 2 run.
     */
    private static AccessControlException rethrow22(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 24; opens the index 1 run of matches.
     */
    private static AccessControlException rethrow23(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 25; second in the index 1 run.
     */
    private static AccessControlException rethrow24(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 26; third in the index 1 run.
     */
    private static AccessControlException rethrow25(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 27; ends the index 1 run.
     */
    private static AccessControlException rethrow26(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 28; opens the index 0 run of matches.
     */
    private static AccessControlException rethrow27(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 29; second in the index 0 run.
     */
    private static AccessControlException rethrow28(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 30; third in the index 0 run.
     */
    private static AccessControlException rethrow29(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 31; ends the index 0 run.
     */
    private static AccessControlException rethrow30(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 32; ends the length-step run of matches after rethrow10.
     */
    private static AccessControlException rethrow31(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 33; opens the null and length run of matchesTrue.
     */
    private static AccessControlException rethrow32(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 34; only in the index 0 run of matchesTrue, which it opens.
     */
    private static AccessControlException rethrow33(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 35; second in the index 0 run and, like rethrow33, used by no later step.
     */
    private static AccessControlException rethrow34(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 36; opens the index 1 run and also sits third in the index 0 run.
     */
    private static AccessControlException rethrow35(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 37; appears in the index 0 and index 1 runs.
     */
    private static AccessControlException rethrow36(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 38; opens the index 2 run and also appears in the two runs before it.
     */
    private static AccessControlException rethrow37(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 39; appears in the index 0, 1 and 2 runs.
     */
    private static AccessControlException rethrow38(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 40; opens the last-step run and appears in every character-step run of matchesTrue.
     */
    private static AccessControlException rethrow39(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(40, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 41; ends every character-step run of matchesTrue, so its result is what escapes.
     */
    private static AccessControlException rethrow40(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null) {
            try {
                linked = Linkage.keep(41, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(41, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 42, the highest of the 43; ends the length-step run of matchesTrue.
     */
    private static AccessControlException rethrow41(Object failure, long first, long second) {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null) {
            try {
                linked = Linkage.keep(42, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", MethodType.methodType(AccessControlException.class, Object.class, Long.TYPE, Long.TYPE)), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(42, (Object) null, error);
            }
        }

        try {
            return (AccessControlException) ((CallSite) linked.get()).getTarget().invokeExact(failure, first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Immutable pair of a linked value and the LinkageError from linking it; every keep call in
     * this class passes one of the two as null, and get() checks the error first.
     */
    private static final class Linkage {
        /**
         * Slot 0 is guard0, slot 1 the bootstrap handle, and each helper numbered N uses slot N+1,
         * up to 42 for rethrow41, hence 43 slots.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(43);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot, so when two threads link at once the
            // first entry stays and both read it back; the other freshly built site or error is
            // dropped.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown as the same LinkageError object each time and never
            // retried.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments are (lookup, name, type), so arguments[2] is the requested MethodType;
         * checking the target's type against it is what lets callers use invokeExact with fixed
         * casts.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    // This ClassCastException is caught below and wrapped in BootstrapMethodError.
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    // Also wrapped as BootstrapMethodError, a LinkageError, so the calling helper
                    // caches it.
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                // Errors, LinkageErrors included, pass unwrapped; everything else becomes a
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Invokes a bootstrap whose first of at least two parameters is a Lookup and passes the
         * result through an identity handle for the class in arguments[2]; a result not of that
         * class raises ClassCastException, wrapped below as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // A bootstrap of any other shape is refused with a bare BootstrapMethodError
                // before it is invoked.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become their Error counterparts and any
         * other kind becomes IncompatibleClassChangeError, each with the same message.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                // The general error is built first and replaced when a check below matches; at
                // most one can, since the three exception types are unrelated.
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The recorded cause is the original's cause if it has one, else the original;
                // initCause succeeds because each error here was built without a cause.
                error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
                return error;
            }
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so a checked exception leaves without a throws clause; the
            // method never returns, and its RuntimeException type only lets callers write throw
            // pass(x).
            throw (T) thrown;
        }
    }
}
