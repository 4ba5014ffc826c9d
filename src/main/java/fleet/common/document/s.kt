package fleet.common.document

import com.jetbrains.X.l.LinkedException
import java.lang.invoke.CallSite
import java.lang.invoke.ConstantCallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.security.PrivilegedAction

/**
 * The call-site bootstrap of the obfuscated tree: it links each site by its method type alone.
 */
object s {
  private val noFlags = IntArray(0)

  /**
   * JvmStatic is needed because the filters resolve this method with findStatic(s::class.java,
   * "a", ...).
   */
  @JvmStatic
  fun a(lookup: MethodHandles.Lookup, name: String, type: MethodType): CallSite {
    val returns = type.returnType()
    val own = MethodHandles.lookup()
    val handle: MethodHandle = when {
      // A void site whose first parameter is int goes to LinkedException.setValue(int).
      returns == Void.TYPE && type.parameterType(0) == Int::class.javaPrimitiveType ->
        own.findStatic(LinkedException::class.java, "setValue", MethodType.methodType(Void.TYPE, Int::class.javaPrimitiveType))
      returns == Void.TYPE -> MethodHandles.empty(type)
      // A two-parameter site that returns a value gets a fixed result: an empty String or
      // IntArray, 0 for int, and null otherwise.
      type.parameterCount() == 2 -> MethodHandles.constant(returns, when (returns) {
        String::class.java -> ""
        IntArray::class.java -> noFlags
        Int::class.javaPrimitiveType -> 0
        else -> null
      })
      returns == Any::class.java -> own.findVirtual(PrivilegedAction::class.java, "run", MethodType.methodType(Any::class.java))
      else -> MethodHandles.identity(Any::class.java)
    }
    // Trailing parameters the handle lacks are dropped. For example, identity(Object) on (Object,
    // long, long) keeps the first argument and drops the two longs.
    val bound = handle.type().parameterCount()
    return ConstantCallSite(MethodHandles.dropArguments(handle, bound, type.parameterList().subList(bound, type.parameterCount())).asType(type))
  }
}
