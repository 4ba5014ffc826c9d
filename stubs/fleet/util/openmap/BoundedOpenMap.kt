// Stand-in for the outside library fleet.util.openmap: only the members this module calls.
package fleet.util.openmap

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf

class BoundedOpenMap<Domain, V : Any> private constructor(private val entries: PersistentMap<Key<*>, V>) {
  class Key<T : Any>(val name: String) {
    override fun toString(): String = name
  }

  @Suppress("UNCHECKED_CAST")
  operator fun <T : V> get(key: Key<T>): T? = entries[key] as T?
  fun <T : V> assoc(key: Key<T>, value: T): BoundedOpenMap<Domain, V> = BoundedOpenMap(entries.put(key, value))

  companion object {
    fun <Domain, V : Any> empty(): BoundedOpenMap<Domain, V> = BoundedOpenMap(persistentMapOf())
  }
}
