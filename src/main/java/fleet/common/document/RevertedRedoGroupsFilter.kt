/*
 * Decides whether an undo group reference carries file view or file tree view log data, linking
 * the method-handle call sites that invoke needs on first use. invoke first asks site0 for a
 * nullable string marker, then compares the reference's log data type id against one or two known
 * type ids. site1 to site3 each build a new A from a thrown one, and those are thrown in turn.
 * Every site bootstraps through handle0, and its outcome, a call site or a LinkageError, is stored
 * once in the shared Linkage cells so later calls reuse it or rethrow the same error.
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
 * Predicate over undo groups; RevertedUndoGroupsFilter holds the same logic with its own linkage
 * cells and constants.
 */
internal object RevertedRedoGroupsFilter : Lambda<Boolean>(1), (UndoGroupReference) -> Boolean {
  // Accepts groups whose log data is either a file view or a file tree view.
  override fun invoke(reference: UndoGroupReference): Boolean {
    // key is the last argument of every site call in this method, next to a per-call constant.
    val key = 74703077483794L
    // A null marker narrows the test to file view only; any other value lets a file tree view
    // match as well.
    val marker = site0(-6625124893180574185L, key)
    // Any A raised in this block, including the one site1 produces, lands in caught instead of
    // leaving the method.
    val caught: A = try {
      val isFileView = try {
        reference.logData.typeId == FileViewLogDataReference.type.typeId
      } catch (thrown: A) {
        // site1 returns an A built from the thrown one; throwing it sends it to the outer catch,
        // not to the caller.
        throw site1(thrown, -6595929200716992920L, key)
      }
      // Example: log data typed as file tree view returns false here when marker is null, but true
      // two lines later otherwise.
      if (marker == null) return isFileView
      if (isFileView) return true
      val isFileTreeView = reference.logData.typeId == fileTreeViewLogDataReferenceType.typeId
      return isFileTreeView
    } catch (thrown: A) {
      thrown
    }
    // Reached only after an A was caught; site2 builds another A from it, which is caught and kept
    // as wrapped.
    val wrapped: A = try {
      throw site2(caught, -6595929200716992920L, key)
    } catch (thrown: A) {
      thrown
    }
    // The A from site3 is what the caller sees, so an A from the type check passes through three
    // site calls before escaping.
    throw site3(wrapped, -6595929200716992920L, key)
  }

  /**
   * Cell 0 holds a call site of type (Long, Long) -> String; Linkage.site checks the target has
   * exactly that type, so the invokeExact below matches.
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
   * Cell 1 caches the bootstrap handle shared by all four sites; lookup failures are turned into a
   * LinkageError by failure and stored.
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

  private fun type0(): MethodType {
    val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
    return MethodType.methodType(CallSite::class.java, parameters)
  }

  private fun type1(): MethodType {
    val parameters = arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
    return MethodType.methodType(String::class.java, parameters)
  }

  /**
   * site1, site2 and site3 share type2 but use cells 2, 3 and 4, so each links, and can fail, on
   * its own.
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
     * A stored error is rethrown on every call, so a failed link is never retried.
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
       * compareAndSet fills only an empty cell; if another thread stored first, its Linkage is
       * returned and this one dropped, so all callers see one result.
       */
      fun keep(prime: Int, value: Any?, error: LinkageError?): Linkage {
        cells.compareAndSet(prime, null, Linkage(value, error))
        return cells.get(prime)!!
      }

      /**
       * arguments[2] is the expected MethodType; a non-CallSite or a target of another type fails
       * here, and any non-Error is wrapped in BootstrapMethodError.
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
       * Needs a bootstrap with at least two parameters led by Lookup, then passes its result
       * through identity of the class in arguments[2], which rejects a value of another class.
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
       * A LinkageError cause is returned unchanged; otherwise the exception type picks the Error
       * subclass, defaulting to IncompatibleClassChangeError, with the cause or the exception
       * itself attached.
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
       * Typed Nothing so each caller's catch block needs no return value.
       */
      fun pass(thrown: Throwable): Nothing {
        throw thrown
      }
    }
  }
}
