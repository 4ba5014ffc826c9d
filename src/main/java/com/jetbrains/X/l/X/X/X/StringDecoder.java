/*
 * Turns byte arrays into strings and splits strings at a separator, with branches steered by
 * arrays obtained from call sites linked at run time. Each private helper takes its call site from
 * one slot of Linkage.cells, creating it on first use through a shared bootstrap method handle,
 * then invokes it with exact types. The slot caches either the site or the LinkageError met while
 * building it, so later calls reuse the site or rethrow that same error. The static initializer
 * resolves a property value once when the class loads.
 */
package com.jetbrains.X.l.X.X.X;

import com.jetbrains.X.l.X.X.s.A;
import com.jetbrains.X.l.X.X.s.Cell;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class StringDecoder {
	// Value of a system property read through PropertyReader; falls back to the decoded default.
	private static String resolved;

	static {
		long _ref = 128581690702717L;
		String base = "";
		char[] value = base.toCharArray();
		char[] _value = new char[value.length];
		for (int i = 0; i < _value.length; ++i) {
			// Each char is XOR-ed with 90 combined with one of seven values chosen by i % 7, so
			// the key repeats every seven positions.
			_value[i] = (char) (value[i] ^ (90 ^ (i % 7 == 0 ? 52 : i % 7 == 1 ? 33 : i % 7 == 2 ? 9 : i % 7 == 3 ? 77 : i % 7 == 4 ? 120 : i % 7 == 5 ? 109 : 82)));
		}
		base = new String(_value).intern();
		try {
			// Goes through slot 0; any exception, including a cached LinkageError, falls through
			// to the default below.
			resolved = (String) lookupProperty(new PropertyReader(), -5009759039397442454L, _ref);
		} catch (java.lang.Exception _e) {
			try {
				// String.format reads percent signs in base as format specifiers, so a pattern
				// needing arguments throws and leaves the empty string as the final fallback.
				resolved = String.format(base);
			} catch (Exception e) {
				resolved = "";
			}
		}
	}

	public static String decode(byte[] encoded, long _ref) {
		// The key is XOR-ed with a fixed constant before decodeChars sees it.
		return new String(decodeChars(encoded, _ref ^ 0x28a828aefeabL));
	}

	/**
	 * Widens each byte to a char in the range 0-255.
	 */
	public static char[] decodeChars(byte[] encoded, long _ref) {
		char[] result = new char[encoded.length];
		// Slot 2 supplies the array; when it is null each byte is masked before widening, so byte
		// -128 becomes char 128 rather than a negative value.
		Cell[] _seq = openSegments(-4715824198650676879L, _ref);
		for (int i = 0; i != result.length; ++i) {
			try {
				if (_seq == null) {
					result[i] = (char) (encoded[i] & 0xff);
				} else {
					// A non-null array ends the loop at once, leaving the remaining chars as zero.
					break;
				}
			} catch (com.jetbrains.X.l.X.X.s.A _e) {
				// The caught A is passed through slot 3 and the A it returns is what gets thrown.
				throw wrapError(_e, -4649955984468727824L, _ref);
			}
		}
		return result;
	}

	/**
	 * Splits {@code line} at each separator found at a positive index; the remaining
	 * text is added as the last element.
	 */
	public static String[] split(long _ref, String line, char sep) {
		Vector<String> found = new Vector<String>();
		// Slot 4 supplies the array that chooses between the plain split path, taken when it is
		// null, and the early exits below.
		Cell[] _seq = openSplitSegments(1849912070622584403L, _ref);
		boolean _early = false;
		int size = 0;
		boolean _cont = true;
		while (_cont) {
			int end = line.indexOf(sep);
			try {
				try {
					// With a non-null array and a positive key, the loop stops before any piece is
					// added and the result length becomes the current separator index.
					if (_ref > 0L && _seq != null) {
						size = end;
						_early = true;
						break;
					}
				} catch (com.jetbrains.X.l.X.X.s.A _e) {
					throw splitFaultA(_e, 1754779263155601618L, _ref);
				}
				// A separator at index 0 or none at all (-1) ends splitting, so ",x" with ','
				// stays one element while "a,b" gives "a" and then "b".
				_cont = _seq == null && end > 0;
			} catch (com.jetbrains.X.l.X.X.s.A _e) {
				throw splitFaultC(_e, 1754779263155601618L, _ref);
			}
			if (_cont) {
				found.addElement(line.substring(0, end));
				// Drops the separator; for "a," the remainder is "", which the next pass adds as a
				// trailing empty element.
				line = line.substring(end + 1);
				try {
					// With a non-null array the remainder is added only for a non-negative key,
					// and the loop ends after this single cut.
					if (_seq != null) {
						if (_ref >= 0L) {
							found.addElement(line);
						}
						_cont = false;
					}
				} catch (com.jetbrains.X.l.X.X.s.A _e) {
					throw splitFaultB(_e, 1754779263155601618L, _ref);
				}
			} else {
				// No usable separator is left, so the rest of the text becomes the last element.
				found.addElement(line);
			}
		}
		String[] lines = new String[_early ? size : found.size()];
		for (int i = 0; i != lines.length; ++i) {
			try {
				// A non-null array returns the array before any element is copied, so its slots
				// stay null.
				if (_seq != null) {
					return lines;
				}
				lines[i] = found.elementAt(i);
			} catch (com.jetbrains.X.l.X.X.s.A _e) {
				throw joinFault(_e, 1754779263155601618L, _ref);
			}
		}
		return lines;
	}

	private static A unwrap(A t) {
		return t;
	}

	/**
	 * Slot 0; invokeExact needs the call site's target to have exactly the type
	 * (Object,long,long)Object given by siteType.
	 */
	private static Object lookupProperty(Object _o0, long _l0, long _l1) {
		Linkage _site = Linkage.cells.get(0);
		if (_site == null) {
			try {
				// Builds the site from the bootstrap with a lookup, an empty name and siteType; a
				// LinkageError is stored instead, so the slot is filled either way.
				_site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError _e) {
				_site = Linkage.keep(0, null, _e);
			}
		}
		try {
			return ((CallSite) _site.get()).getTarget().invokeExact(_o0, _l0, _l1);
		} catch (Throwable _e) {
			// Linkage.pass rethrows any Throwable as it is, checked ones included, without
			// wrapping.
			throw Linkage.pass(_e);
		}
	}

	/**
	 * Slot 1 caches the handle to a static method named a with lookupType; reflective failures
	 * become the matching LinkageError through failure and are cached like other errors.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage _holder = Linkage.cells.get(1);
		if (_holder == null) {
			try {
				_holder = Linkage.keep(1, MethodHandles.lookup().findStatic(fleet.common.document.s.class, "a", lookupType()), null);
			} catch (ReflectiveOperationException _e) {
				_holder = Linkage.keep(1, null, Linkage.failure(_e));
			} catch (LinkageError _e) {
				_holder = Linkage.keep(1, null, _e);
			}
		}
		return (MethodHandle) _holder.get();
	}

	/**
	 * Bootstrap shape: a lookup, a name and a method type in, a CallSite out.
	 */
	private static MethodType lookupType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
	}

	private static MethodType siteType() {
		return MethodType.methodType(Object.class, new Class<?>[] {Object.class, long.class, long.class});
	}

	/**
	 * Slot 2; same pattern as lookupProperty, with target type (long,long)Cell[].
	 */
	private static Cell[] openSegments(long _l0, long _l1) {
		Linkage _site = Linkage.cells.get(2);
		if (_site == null) {
			try {
				_site = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", chunksType()), null);
			} catch (LinkageError _e) {
				_site = Linkage.keep(2, null, _e);
			}
		}
		try {
			return ((Cell[]) ((CallSite) _site.get()).getTarget().invokeExact(_l0, _l1));
		} catch (Throwable _e) {
			throw Linkage.pass(_e);
		}
	}

	/**
	 * Shared by slots 2 and 4.
	 */
	private static MethodType chunksType() {
		return MethodType.methodType(Cell[].class, new Class<?>[] {long.class, long.class});
	}

	/**
	 * Slot 3; produces an A from the given object and two keys through a site of faultType.
	 */
	private static A wrapError(Object _o1, long _l0, long _l1) {
		Linkage _site = Linkage.cells.get(3);
		if (_site == null) {
			try {
				_site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", faultType()), null);
			} catch (LinkageError _e) {
				_site = Linkage.keep(3, null, _e);
			}
		}
		try {
			return (A) ((CallSite) _site.get()).getTarget().invokeExact(_o1, _l0, _l1);
		} catch (Throwable _e) {
			throw Linkage.pass(_e);
		}
	}

	/**
	 * Shared by slots 3 and 5 to 8.
	 */
	private static MethodType faultType() {
		return MethodType.methodType(A.class, new Class<?>[] {Object.class, long.class, long.class});
	}

	/**
	 * Slot 4; a separate site from slot 2 even though both use chunksType, so each is linked and
	 * cached on its own.
	 */
	private static Cell[] openSplitSegments(long _l0, long _l1) {
		Linkage _site = Linkage.cells.get(4);
		if (_site == null) {
			try {
				_site = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", chunksType()), null);
			} catch (LinkageError _e) {
				_site = Linkage.keep(4, null, _e);
			}
		}
		try {
			return ((Cell[]) ((CallSite) _site.get()).getTarget().invokeExact(_l0, _l1));
		} catch (Throwable _e) {
			throw Linkage.pass(_e);
		}
	}

	/**
	 * Slot 5, for A raised inside the early-exit check of split.
	 */
	private static A splitFaultA(Object _o1, long _l0, long _l1) {
		Linkage _site = Linkage.cells.get(5);
		if (_site == null) {
			try {
				_site = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", faultType()), null);
			} catch (LinkageError _e) {
				_site = Linkage.keep(5, null, _e);
			}
		}
		try {
			return (A) ((CallSite) _site.get()).getTarget().invokeExact(_o1, _l0, _l1);
		} catch (Throwable _e) {
			throw Linkage.pass(_e);
		}
	}

	/**
	 * Slot 6, for A raised while adding the remainder in split.
	 */
	private static A splitFaultB(Object _o1, long _l0, long _l1) {
		Linkage _site = Linkage.cells.get(6);
		if (_site == null) {
			try {
				_site = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", faultType()), null);
			} catch (LinkageError _e) {
				_site = Linkage.keep(6, null, _e);
			}
		}
		try {
			return (A) ((CallSite) _site.get()).getTarget().invokeExact(_o1, _l0, _l1);
		} catch (Throwable _e) {
			throw Linkage.pass(_e);
		}
	}

	/**
	 * Slot 7, for A raised while choosing whether split continues.
	 */
	private static A splitFaultC(Object _o1, long _l0, long _l1) {
		Linkage _site = Linkage.cells.get(7);
		if (_site == null) {
			try {
				_site = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", faultType()), null);
			} catch (LinkageError _e) {
				_site = Linkage.keep(7, null, _e);
			}
		}
		try {
			return (A) ((CallSite) _site.get()).getTarget().invokeExact(_o1, _l0, _l1);
		} catch (Throwable _e) {
			throw Linkage.pass(_e);
		}
	}

	/**
	 * Slot 8, for A raised while copying pieces into the result array.
	 */
	private static A joinFault(Object _o1, long _l0, long _l1) {
		Linkage _site = Linkage.cells.get(8);
		if (_site == null) {
			try {
				_site = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", faultType()), null);
			} catch (LinkageError _e) {
				_site = Linkage.keep(8, null, _e);
			}
		}
		try {
			return (A) ((CallSite) _site.get()).getTarget().invokeExact(_o1, _l0, _l1);
		} catch (Throwable _e) {
			throw Linkage.pass(_e);
		}
	}

	/**
	 * One cached outcome of linking: the linked value, or the LinkageError that stopped it.
	 */
	private static final class Linkage {
		/**
		 * Nine slots, indexes 0 to 8, one per helper above; a null entry means that slot is not
		 * linked yet.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int slot, Object value, LinkageError error) {
			// compareAndSet keeps the first stored entry when threads race, and reading the slot
			// back gives every caller that same entry.
			cells.compareAndSet(slot, null, new Linkage(value, error));
			return cells.get(slot);
		}

		Object get() {
			// A stored error is rethrown on every call, so failed linking is never retried.
			if (error != null) throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				// args are the lookup, the name and the expected type, in that order, matching
				// lookupType.
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				MethodHandle target = ((CallSite) site).getTarget();
				// Rejects a site whose target type differs from the requested type, which
				// invokeExact would otherwise fail on later.
				if (!target.type().equals(args[2])) throw new WrongMethodTypeException();
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				// Errors pass through as they are; any other throwable is wrapped as
				// BootstrapMethodError.
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Links a constant: requires a bootstrap taking at least two parameters with Lookup first,
		 * then converts the produced value to the class in args[2] through an identity handle.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
				if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				Object value = bootstrap.invokeWithArguments(args);
				return MethodHandles.identity((Class<?>) args[2]).invoke(value);
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException exception) {
			// A LinkageError cause is returned as it is; otherwise the exception type picks the
			// error, defaulting to IncompatibleClassChangeError.
			if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
			LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
			if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
			if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
			// Keeps the original cause when there is one, else the exception itself.
			error.initCause(exception.getCause() != null ? exception.getCause() : exception);
			return error;
		}

		/**
		 * The cast to T is erased, so the throwable leaves without wrapping, checked or not; the
		 * RuntimeException return type only lets callers write throw.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}
