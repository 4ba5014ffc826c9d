// Stand-in for the outside library fleet.rpc: only the members this module calls.
package fleet.rpc

import kotlin.reflect.KClass

/** A service interface that can be called over RPC; `M` is the type of the metadata it is registered with. */
interface RemoteApi<M>

class RemoteApiDescriptor<A : RemoteApi<*>>(val apiClass: KClass<A>) {
  val apiFqn: String = requireNotNull(apiClass.qualifiedName) { "RemoteApi must have a name: $apiClass" }

  override fun equals(other: Any?): Boolean = other is RemoteApiDescriptor<*> && other.apiClass == apiClass
  override fun hashCode(): Int = apiClass.hashCode()
  override fun toString(): String = "RemoteApiDescriptor($apiFqn)"
}
