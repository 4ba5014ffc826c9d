package fleet.common.topology.impl

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.topology.TopologyEndpointEntity

/**
 * Marks an endpoint as reachable through dispatch (the relay).
 */
data class DispatchMarker(override val eid: EID) : Entity {
  /**
   * Removed together with its endpoint.
   */
  companion object : EntityType<DispatchMarker>(DispatchMarker::class, ::DispatchMarker) {
    val topologyEndpointAttr = requiredRef<TopologyEndpointEntity>("topologyEndpoint", RefFlags.CASCADE_DELETE_BY)
  }
}

/**
 * Marks an endpoint as reachable through a direct connection.
 */
data class DirectConnectionMarker(override val eid: EID) : Entity {
  /**
   * Removed together with its endpoint.
   */
  companion object : EntityType<DirectConnectionMarker>(DirectConnectionMarker::class, ::DirectConnectionMarker) {
    val topologyEndpointAttr = requiredRef<TopologyEndpointEntity>("topologyEndpoint", RefFlags.CASCADE_DELETE_BY)
  }
}
