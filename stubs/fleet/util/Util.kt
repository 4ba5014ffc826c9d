// Stand-in for the outside library fleet.util: only the members this module calls.
package fleet.util

import fleet.multiplatform.shims.AtomicRef
import kotlinx.serialization.Serializable
import java.util.UUID

@Serializable
data class UID(val id: String) {
  override fun toString(): String = id

  companion object {
    fun random(): UID = UID(UUID.randomUUID().toString())
  }
}

data class EnumSet<E : Enum<E>>(val elements: Set<E>) : Set<E> by elements {
  companion object {
    fun <E : Enum<E>> of(vararg elements: E): EnumSet<E> = EnumSet(elements.toSet())
    inline fun <reified E : Enum<E>> all(): EnumSet<E> = EnumSet(enumValues<E>().toSet())
  }
}

data class Causal<out T>(val value: T)

@Serializable
data class ExceptionEvent(val readableComponentName: String?, val logMessage: String)

fun AtomicRef<Int>.incrementAndGet(): Int = updateAndGet { it + 1 }

fun <T> fleet.util.bifurcan.List<T>.asReversedSequence(): Sequence<T> =
  (size() - 1 downTo 0L).asSequence().map { nth(it) }
