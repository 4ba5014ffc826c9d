/*
 * Keeps a two-way mapping between names and integer indexes. The first X method records a pair in
 * both indexByName and nameByIndex, giving nameByIndex the caller's key XORed with a constant. The
 * second reads a name back by index with a key XORed with a different constant. The third looks up
 * an index by name, using a flag from a lazily linked call site. Three call sites and a shared
 * bootstrap handle are resolved once and cached in the nested Linkage class's four cells, with
 * link failures stored and rethrown.
 */
package com.jetbrains.X.l;

import com.jetbrains.X.l.X.X.s.A;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class X6 implements Z {
    /**
     * A raw HashMap; storing a name again replaces its earlier index here.
     */
    private Map indexByName = new HashMap<>();
    private d nameByIndex = new d();
    
    @Override
    public void X(final String name, final long key, final int index) {
        // The mixed key goes only to nameByIndex; indexByName stores the plain index.
        final long mixed = key ^ 0x10ade49f266dL;
        this.indexByName.put(name, index);
        this.nameByIndex.X(index, mixed, name);
    }
    
    @Override
    public String X(final long key, final int index) {
        return (String)this.nameByIndex.X(index, key ^ 0x677f94a0c8dL);
    }
    
    @Override
    public int X(final String name, final long key) {
        // The flag is fetched before the lookup, from a fixed long and the caller's key.
        final int flag = invokeFlag(4876943038572322210L, key);
        final Object o = this.indexByName.get(name);
        try {
            // unknown names map to -1
            if (flag == 0 && o == null) {
                return -1;
            }
        }
        catch (A a) {
            // The caught A goes to the first wrap site, and the A it returns is thrown. That throw
            // is caught just below and passed to the second wrap site, whose result is what leaves
            // the method.
            try {
                throw invokeWrap1(a, 4788000132306557984L, key);
            }
            catch (A inner) {
                throw invokeWrap2(inner, 4788000132306557984L, key);
            }
        }
        // When the flag is zero and the name was stored, its Integer is unboxed and returned.
        return (Integer)o;
    }
    
    private static A identity(final A a) {
        return a;
    }

    // each call site is bound lazily once and cached in its own cell
    private static int invokeFlag(final long constant, final long key) {
        // Cell 0 holds the flag site; null means it is not yet linked.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The name string and the (long, long)int type are passed to the shared bootstrap;
                // site() checks that the returned target has that exact type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", flagType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The int cast makes invokeExact's call type match the site's (long, long)int type.
            return (int)((CallSite)linked.get()).getTarget().invokeExact(constant, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by all three sites and cached in cell 2's neighbour, cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(fleet.common.document.s.class, "a", bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                // Reflective failures become a LinkageError so they can be cached.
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

    private static MethodType flagType() {
        final Class<?>[] parameters = { long.class, long.class };
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Returns the A that the caller then throws, rather than throwing it itself.
     */
    private static A invokeWrap1(final Object thrown, final long constant, final long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", wrapType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (A)((CallSite)linked.get()).getTarget().invokeExact(thrown, constant, key);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType wrapType() {
        final Class<?>[] parameters = { Object.class, long.class, long.class };
        return MethodType.methodType(A.class, parameters);
    }

    /**
     * Same name and type as invokeWrap1, but with its own cell 3, so the two sites are linked
     * separately.
     */
    private static A invokeWrap2(final Object thrown, final long constant, final long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", wrapType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (A)((CallSite)linked.get()).getTarget().invokeExact(thrown, constant, key);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Holds either a linked value or the LinkageError from linking, and get() returns the first or
     * throws the second.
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
            // The first stored entry wins, and a thread that loses the race returns the winner's
            // entry instead of its own.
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
            // Four cells: 0 for the flag site, 1 for the bootstrap handle, and 2 and 3 for the
            // wrap sites.
            cells = new AtomicReferenceArray<>(4);
        }
        
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                final CallSite callSite = (CallSite)invokeWithArguments;
                // array[2] is the expected MethodType, because callers pass the lookup, the name
                // and the type in that order.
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
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            // Only one of the three instanceof checks can match, since those exception classes are
            // distinct; with no match the result stays IncompatibleClassChangeError.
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
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // The erased cast lets any Throwable be thrown without declaring it.
            throw (T)t;
        }
    }
}
