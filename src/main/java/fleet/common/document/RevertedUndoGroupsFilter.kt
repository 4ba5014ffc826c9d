/*
 * Tests whether an undo group reference has file view or file tree view log data, fetching a
 * nullable marker through a lazily linked call site before deciding. When the type check throws an
 * A, the error is handed to site1, site2 and site3 in turn, each producing a new A, and only the
 * last leaves invoke. The Linkage cells of this object record each site's call site or link error
 * once, so later calls reuse the site or fail the same way.
 */
package fleet.common.document

import andel.undo.UndoGroupReference
import com.jetbrains.X.l.X.X.s.A
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import kotlin.jvm.internal.Lambda

/**
 * Same predicate as RevertedRedoGroupsFilter, with its own constants and its own linkage cells.
 */
internal object RevertedUndoGroupsFilter : Lambda<Boolean>(1), (UndoGroupReference) -> Boolean {
  // Accepts groups whose log data is either a file view or a file tree view.
  override fun invoke(reference: UndoGroupReference): Boolean {
    // key goes last into every site call here, after each call's own constant.
    val key = 26788085778414L
    // marker decides the rule: null accepts only file view, non-null accepts file tree view too.
    val marker = site0(5112306508422194411L, key)
    // The outer catch gathers any A from this block, including the one rethrown from site1.
    val caught: A = try {
      val isFileView = try {
        reference.logData.typeId == FileViewLogDataReference.type.typeId
      } catch (thrown: A) {
        // Throwing site1's result moves control to the outer catch, not out of invoke.
        throw site1(thrown, 5083293678908331487L, key)
      }
      // Example: file view log data returns true whatever marker is; file tree view data returns
      // true only with a non-null marker.
      if (marker == null) return isFileView
      if (isFileView) return true
      val isFileTreeView = reference.logData.typeId == fileTreeViewLogDataReferenceType.typeId
      return isFileTreeView
    } catch (thrown: A) {
      thrown
    }
    // Runs only after an A was caught; site2's result is thrown and caught straight back into
    // wrapped.
    val wrapped: A = try {
      throw site2(caught, 5083293678908331487L, key)
    } catch (thrown: A) {
      thrown
    }
    // site3 makes the A that finally reaches the caller.
    throw site3(wrapped, 5083293678908331487L, key)
  }

  /**
   * Cell 0 stores the call site typed (Long, Long) -> String; Linkage.site refuses a target of any
   * other type, keeping invokeExact consistent.
   */
  private fun site0(p0: Long, p1: Long): String? {
    val linked = Linkage.cells.get(0) ?: try {
      Linkage.keep(0, Linkage.site(handle0(), MethodHandles.lookup(), "\u00c7", type1()), null)
    } catch (error: LinkageError) {
      Linkage.keep(0, null, error)
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(p0, p1) as String?
    } catch (thrown: Throwable) {
      Linkage.pass(thrown)
    }
  }

  /**
   * Cell 1 stores the bootstrap handle found by name on s with type0; all sites call it, so a
   * failure here stops every site from linking.
   */
  private fun handle0(): MethodHandle {
    val linked = Linkage.cells.get(1) ?: try {
      Linkage.keep(1, MethodHandles.lookup().findStatic(s::class.java, "a", type0()), null)
    } catch (error: ReflectiveOperationException) {
      Linkage.keep(1, null, Linkage.failure(error))
    } catch (error: LinkageError) {
      Linkage.keep(1, null, error)
    }
    return linked.get() as MethodHandle
  }

  /**
   * Bootstrap shape: lookup, name and type in, CallSite out.
   */
  private fun type0(): MethodType {
    val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
    return MethodType.methodType(CallSite::class.java, parameters)
  }

  private fun type1(): MethodType {
    val parameters = arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
    return MethodType.methodType(String::class.java, parameters)
  }

  /**
   * Sites 1 to 3 share type2, (Any, Long, Long) -> A, in separate cells 2 to 4.
   */
  private fun site1(p0: Any?, p1: Long, p2: Long): A {
    val linked = Linkage.cells.get(2) ?: try {
      Linkage.keep(2, Linkage.site(handle0(), MethodHandles.lookup(), "\u00c7", type2()), null)
    } catch (error: LinkageError) {
      Linkage.keep(2, null, error)
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as A
    } catch (thrown: Throwable) {
      Linkage.pass(thrown)
    }
  }

  private fun type2(): MethodType {
    val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
    return MethodType.methodType(A::class.java, parameters)
  }

  private fun site2(p0: Any?, p1: Long, p2: Long): A {
    val linked = Linkage.cells.get(3) ?: try {
      Linkage.keep(3, Linkage.site(handle0(), MethodHandles.lookup(), "\u00c7", type2()), null)
    } catch (error: LinkageError) {
      Linkage.keep(3, null, error)
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as A
    } catch (thrown: Throwable) {
      Linkage.pass(thrown)
    }
  }

  private fun site3(p0: Any?, p1: Long, p2: Long): A {
    val linked = Linkage.cells.get(4) ?: try {
      Linkage.keep(4, Linkage.site(handle0(), MethodHandles.lookup(), "\u00c7", type2()), null)
    } catch (error: LinkageError) {
      Linkage.keep(4, null, error)
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as A
    } catch (thrown: Throwable) {
      Linkage.pass(thrown)
    }
  }

  // Lazily linked call sites, one cell per site.
  private class Linkage(val value: Any?, val error: LinkageError?) {
    /**
     * Once an error is stored, every call throws it again, so linking is tried only once per cell.
     */
    fun get(): Any? {
      if (error != null) {
        throw error
      } else {
        return value
      }
    }

    companion object {
      val cells: java.util.concurrent.atomic.AtomicReferenceArray<Linkage?> = java.util.concurrent.atomic.AtomicReferenceArray(5)

      /**
       * The first Linkage stored in a cell wins under concurrent calls; losers return the stored
       * one.
       */
      fun keep(prime: Int, value: Any?, error: LinkageError?): Linkage {
        cells.compareAndSet(prime, null, Linkage(value, error))
        return cells.get(prime)!!
      }

      /**
       * Checks the bootstrap produced a CallSite whose type equals arguments[2]; other Throwables
       * become BootstrapMethodError, Errors pass unchanged.
       */
      fun site(bootstrap: java.lang.invoke.MethodHandle, vararg arguments: Any?): Any? {
        try {
          val made = bootstrap.invokeWithArguments(*arguments)
          if (made !is java.lang.invoke.CallSite) throw ClassCastException()
          if (made.target.type() != arguments[2]) throw java.lang.invoke.WrongMethodTypeException()
          return made
        } catch (error: Error) {
          throw error
        } catch (error: Throwable) {
          throw BootstrapMethodError(error)
        }
      }

      /**
       * Rejects bootstraps lacking a leading Lookup or with fewer than two parameters, then
       * type-checks the result against the class in arguments[2] through identity.
       */
      fun constant(bootstrap: java.lang.invoke.MethodHandle, vararg arguments: Any?): Any? {
        try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup::class.java) throw BootstrapMethodError()
          return java.lang.invoke.MethodHandles.identity(arguments[2] as Class<*>).invokeWithArguments(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
          throw error
        } catch (error: Throwable) {
          throw BootstrapMethodError(error)
        }
      }

      /**
       * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to matching
       * Errors and others to IncompatibleClassChangeError, unless the cause is already a
       * LinkageError.
       */
      fun failure(thrown: ReflectiveOperationException): LinkageError {
        val cause = thrown.cause
        if (cause is LinkageError) return cause
        var error: LinkageError = IncompatibleClassChangeError(thrown.message)
        if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
        if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
        if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)
        error.initCause(if (cause != null) cause else thrown)
        return error
      }

      /**
       * Returns Nothing, letting callers end a catch without a value.
       */
      fun pass(thrown: Throwable): Nothing {
        throw thrown
      }
    }
  }
}
