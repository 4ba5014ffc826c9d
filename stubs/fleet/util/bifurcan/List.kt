// Stand-in for the outside library fleet.util.bifurcan: only the members this module calls.
package fleet.util.bifurcan

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList

class List<T>(private val items: PersistentList<T> = persistentListOf()) : Iterable<T> {
  fun size(): Long = items.size.toLong()
  fun nth(i: Long): T = items[i.toInt()]
  fun nth(i: Long, default: T?): T? = if (i in 0 until size()) items[i.toInt()] else default
  fun slice(from: Long, to: Long): List<T> = List(items.subList(from.toInt(), to.toInt()).toPersistentList())
  fun addLast(value: T): List<T> = List(items.add(value))
  override fun iterator(): Iterator<T> = items.iterator()
  override fun equals(other: Any?): Boolean = other is List<*> && items == other.items
  override fun hashCode(): Int = items.hashCode()
  override fun toString(): String = items.toString()

  companion object {
    fun <T> of(vararg values: T): List<T> = List(values.asList().toPersistentList())
  }
}
