/*
 * Defines an exception type, a static int setting, and two call sites that are linked lazily. The
 * static initializer calls a check through a call site bound by a bootstrap method, and only when
 * that check returns zero does it call an init site with the code 22. The bootstrap handle and
 * each call site are resolved once and stored in a slot of Linkage.cells, so concurrent first
 * callers all use whichever Linkage won the compare-and-set. A linkage failure is cached the same
 * way and rethrown on each later use. code() maps the stored value to 19 when it is zero and to 0
 * otherwise.
 */
package com.jetbrains.X.l;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LinkedException
extends Exception {
    /**
     * Shared by all instances, set through setValue and read by code(); like any static int it
     * starts at 0.
     */
    private static int value;

    static {
        long seed = 49036280970L;
        // Any error raised while linking or invoking either site propagates out of the static
        // initializer and makes class initialization fail.
        if (invokeCheck(4930095342241860455L, seed) == 0) {
            invokeInit(22, 4930162621706808163L, seed);
        }
    }

    public static void setValue(int n) {
        value = n;
    }

    public static int getValue() {
        return value;
    }

    public LinkedException() {
    }

    public LinkedException(String message) {
        super(message);
    }

    public LinkedException(Throwable cause) {
        super(cause);
    }

    public LinkedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Returns itself without recording frames, so constructing one skips the stack walk.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    public static int code() {
        int current = LinkedException.getValue();
        try {
            // A stored value of 0 gives 19 and any other value gives 0; after setValue(5), for
            // example, this returns 0.
            return current == 0 ? 19 : 0;
        }
        catch (com.jetbrains.X.l.X.X.s.A failure) {
            throw LinkedException.rethrow(failure);
        }
    }

    /**
     * Returns its argument unchanged so the caller can write throw rethrow(failure).
     */
    private static com.jetbrains.X.l.X.X.s.A rethrow(com.jetbrains.X.l.X.X.s.A failure) {
        return failure;
    }

    // Call sites are bound lazily through the bootstrap method in fleet.common.document.s.
    private static int invokeCheck(long first, long second) {
        // Slot 0 caches the check site. Concurrent first callers may each build a site, but keep()
        // retains only the first one stored.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", checkType()), null);
            }
            catch (LinkageError linkageError) {
                // The LinkageError is cached, so every later call rethrows the same error instead
                // of retrying the link.
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact type (long,long)int, and site() has already rejected any
            // target whose type differs from checkType().
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable throwable) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrap() {
        // Slot 1 holds the bootstrap handle used by both call sites, so it is looked up only once.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The looked-up static method must have the bootstrap shape (Lookup, String,
                // MethodType)CallSite given by bootstrapType().
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(fleet.common.document.s.class, "a", bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // A reflective failure is first turned into the matching LinkageError by failure()
                // and then cached.
                linked = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType checkType() {
        Class<?>[] classArray = new Class<?>[]{long.class, long.class};
        return MethodType.methodType(int.class, classArray);
    }

    private static void invokeInit(int code, long first, long second) {
        // Slot 2 caches the init site, linked like the check site but with the type
        // (int,long,long)void.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrap(), MethodHandles.lookup(), "\u00c7", initType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(code, first, second);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType initType() {
        Class<?>[] classArray = new Class<?>[]{int.class, long.class, long.class};
        return MethodType.methodType(void.class, classArray);
    }

    private static final class Linkage {
        /**
         * Slot 0 holds the check site, slot 1 the bootstrap handle and slot 2 the init site; each
         * slot is written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The slot keeps only the first Linkage stored in it, and the method returns whatever the
         * slot holds afterwards, which may have been stored by another thread.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached error whenever linking failed, so the failure is reported on every
         * use.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type at index 2. Otherwise it throws WrongMethodTypeException,
         * or ClassCastException when the result is not a CallSite.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (object instanceof CallSite) {
                    MethodType methodType = ((CallSite)object).getTarget().type();
                    if (!methodType.equals(objectArray[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return object;
                }
                throw new ClassCastException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters, the first being Lookup, then passes the
         * bootstrap result through an identity handle for the class at index 2, which casts it to
         * that class.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object object = methodHandle.invokeWithArguments(objectArray);
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(object);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the error type depends on the
         * exception: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or else
         * IncompatibleClassChangeError, with the original cause, or the exception itself, attached
         * as cause.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is erased, so the throwable leaves with its own type; the
            // RuntimeException return type only lets callers write throw pass(t).
            throw (T) throwable;
        }
    }
}
