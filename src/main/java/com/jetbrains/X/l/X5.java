/*
 * Builds one of four request objects, passes it to a call site linked at run time, then sends it
 * through n.X and returns the typed response. Each public X method XORs the caller's key with its
 * own constant and splits the result into a 16-bit high part, a 16-bit middle part and a 32-bit
 * low part for n.X. The unmixed key and a fixed long go to the call site together with the request
 * and l(). The call sites and one shared bootstrap handle are resolved on first use and cached by
 * the nested Linkage class, so a failed link is stored and rethrown on every later call.
 */
package com.jetbrains.X.l;

import com.jetbrains.ls.requests.ObtainAgreementRequest;
import com.jetbrains.ls.requests.ObtainAnonTrialRequest;
import com.jetbrains.ls.requests.ObtainLicenseRequest;
import com.jetbrains.ls.requests.ObtainTrialRequest;
import com.jetbrains.ls.responses.ObtainAgreementResponse;
import com.jetbrains.ls.responses.ObtainAnonTrialResponse;
import com.jetbrains.ls.responses.ObtainLicenseResponse;
import com.jetbrains.ls.responses.ObtainTrialResponse;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

public class X5 extends XO {

    /**
     * The three nullable strings go into the request unchanged. The call-site step runs before
     * n.X, so if linking or the site's target throws, n.X is never reached.
     */
    public static ObtainAgreementResponse X(final String requestID, final String xOAuthToken, final String requestVersion, @Nullable final String clientIcon, @Nullable final String param4, @Nullable final String receiverId, final long port, final long key, final boolean groupId) throws IOException, LinkedException {
        final long mixed = key ^ 0x12233f745c46L;

        // the mixed key is split into the three parts the transport expects
        final int high = (int)(mixed >>> 48);
        // Shifting left by 16 drops the high part before the unsigned shift right; for example,
        // mixed 0x0001000200000003 gives high 1, middle 2 and low 3.
        final int middle = (int)(mixed << 16 >>> 48);
        final int low = (int)(mixed << 32 >>> 32);
        final ObtainAgreementRequest request = new ObtainAgreementRequest(System.currentTimeMillis(), requestID, I(), s(), Y(), i(), X(), xOAuthToken, requestVersion, clientIcon, param4, receiverId, port, groupId);

        invokeSite0(request, l(), 162397275647061743L, key);
        // The char casts keep high and middle as unsigned 16-bit values. The l field of n.X's
        // result is cast to the response type, so a different type there fails with
        // ClassCastException.
        return (ObtainAgreementResponse)n.X((char)high, (char)middle, low, request).l;
    }

    /**
     * The constructor takes clientIcon before requestVersion, which is the reverse of the
     * parameter order here.
     */
    public static ObtainLicenseResponse X(final String requestID, final String xOAuthToken, final int requestVersion, final String clientIcon, final long param4, final int receiverId, final long key) throws IOException, LinkedException {
        final long mixed = key ^ 0x35a72e00d0dbL;

        final int high = (int)(mixed >>> 48);
        final int middle = (int)(mixed << 16 >>> 48);
        final int low = (int)(mixed << 32 >>> 32);
        final ObtainLicenseRequest request = new ObtainLicenseRequest(System.currentTimeMillis(), requestID, I(), s(), Y(), i(), X(), xOAuthToken, clientIcon, requestVersion, param4, receiverId);

        invokeSite1(request, l(), -8152125613984210318L, key);
        return (ObtainLicenseResponse)n.X((char)high, (char)middle, low, request).l;
    }

    /**
     * xOAuthToken is passed to the constructor ahead of requestID, which is the reverse of the
     * parameter order.
     */
    public static ObtainTrialResponse X(final String requestID, final String xOAuthToken, final int requestVersion, final long key, final String param4, final long receiverId, @Nullable final List ownerId, @Nullable final String port) throws IOException, LinkedException {
        final long mixed = key ^ 0x4b227a97ed84L;

        final int high = (int)(mixed >>> 48);
        final int middle = (int)(mixed << 16 >>> 48);
        final int low = (int)(mixed << 32 >>> 32);
        final ObtainTrialRequest request = new ObtainTrialRequest(System.currentTimeMillis(), xOAuthToken, requestID, I(), s(), Y(), i(), X(), param4, requestVersion, receiverId, ownerId, port);

        invokeSite2(request, l(), -5511655563948417235L, key);
        return (ObtainTrialResponse)n.X((char)high, (char)middle, low, request).l;
    }

    /**
     * This variant takes no token, so the request is built only from the ID, the shared values and
     * the three trailing arguments.
     */
    public static ObtainAnonTrialResponse X(final String requestID, final long key, final int requestVersion, final String clientIcon, final long param4) throws IOException, LinkedException {
        final long mixed = key ^ 0x1f6d7f1610e7L;

        final int high = (int)(mixed >>> 48);
        final int middle = (int)(mixed << 16 >>> 48);
        final int low = (int)(mixed << 32 >>> 32);
        final ObtainAnonTrialRequest request = new ObtainAnonTrialRequest(System.currentTimeMillis(), requestID, I(), s(), Y(), i(), X(), clientIcon, requestVersion, param4);

        invokeSite3(request, l(), 5684103723187266126L, key);
        return (ObtainAnonTrialResponse)n.X((char)high, (char)middle, low, request).l;
    }

    // each call site is bound lazily once and cached in its own cell
    private static void invokeSite0(final Object request, final Object container, final long constant, final long key) {
        // Cell 0 belongs to this site; null means no thread has linked it yet.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives this class's lookup, the name "i" and the site type;
                // site() rejects any result whose target type differs.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "i", siteType()), null);
            }
            catch (LinkageError error) {
                // The error is cached, so later calls rethrow it from get() without linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the static argument types to match (Object, Object, long, long)void
        // exactly, which is the type siteType() supplies.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(request, container, constant, key);
        }
        catch (Throwable thrown) {
            // pass rethrows the original Throwable unchanged; the throw keyword only tells the
            // compiler the method ends here.
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * All four sites share this handle, cached in cell 1. It is the static method "a" with the
     * bootstrap type built by bootstrapType().
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(fleet.common.document.s.class, "a", bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                // Reflective failures are turned into a LinkageError so the cell's error field can
                // hold them.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType siteType() {
        final Class<?>[] parameters = { Object.class, Object.class, long.class, long.class };
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same steps as invokeSite0, but with cell 2, so this site is linked on its own.
     */
    private static void invokeSite1(final Object request, final Object container, final long constant, final long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "i", siteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(request, container, constant, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 3.
     */
    private static void invokeSite2(final Object request, final Object container, final long constant, final long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "i", siteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(request, container, constant, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 4, the last of the five cells.
     */
    private static void invokeSite3(final Object request, final Object container, final long constant, final long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "i", siteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(request, container, constant, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking, and get() returns the
     * first or throws the second.
     */
    private final static class Linkage
    {
        private final Object value;
        private final LinkageError error;
        static final AtomicReferenceArray<Linkage> cells;
        
        Linkage(final Object value, final LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(final int i, final Object value, final LinkageError error) {
            // Only the first Linkage stored in a cell is kept. A thread that loses the race
            // discards its own and returns the winner's, so every thread sees the same value or
            // error.
            Linkage.cells.compareAndSet(i, null, new Linkage(value, error));
            return Linkage.cells.get(i);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static {
            // Five cells: 0 and 2 to 4 hold call sites, and 1 holds the bootstrap handle.
            cells = new AtomicReferenceArray<>(5);
        }
        
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                // array holds the lookup, the name and the expected MethodType, in that order, so
                // array[2] is the type the target must match.
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                final CallSite callSite = (CallSite)invokeWithArguments;
                if (!callSite.getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * A LinkageError cause is returned as is. Otherwise the exception's class picks the error;
         * for example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the
         * same message, whose cause is that exception.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        /**
         * The unchecked cast to T is erased at run time, so any Throwable, checked or not, is
         * thrown as it is.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
