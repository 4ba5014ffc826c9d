// Stand-in for the outside library fleet.rpc.relay: only the members this module calls.
package fleet.rpc.relay

import kotlinx.serialization.Serializable

@Serializable
data class LobbyAddress(val address: String) {
  override fun toString(): String = address
}
