// Stand-in for the outside library fleet.rpc.core: only the members this module calls.
package fleet.rpc.core

import kotlinx.serialization.Serializable

@Serializable
data class InstanceId(val id: String) {
  override fun toString(): String = id
}

/** Content identified by its hash; the bytes travel with it only when they were sent along. */
class Blob(val hash: String, val bytes: ByteArray? = null) {
  override fun equals(other: Any?): Boolean = other is Blob && other.hash == hash
  override fun hashCode(): Int = hash.hashCode()
  override fun toString(): String = "Blob($hash)"
}
