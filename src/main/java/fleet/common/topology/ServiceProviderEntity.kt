package fleet.common.topology

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import fleet.api.HostId
import fleet.api.topology.ApiKey
import fleet.api.topology.ProcessId
import fleet.api.topology.ProviderId
import fleet.common.topology.impl.impl
import fleet.rpc.RemoteApi
import fleet.util.UID
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * One process endpoint, reachable by its route.
 */
data class TopologyEndpointEntity(override val eid: EID) : Entity {
  val route: UID by routeAttr
  val processId: ProcessId by processIdAttr
  val runningOnHostId: HostId by runningOnHostIdAttr
  val presentableName: String by presentableNameAttr

  companion object : EntityType<TopologyEndpointEntity>(TopologyEndpointEntity::class, ::TopologyEndpointEntity) {
    /**
     * Unique, so a route identifies at most one endpoint.
     */
    val routeAttr = requiredValue("route", UID.serializer(), Indexing.UNIQUE)
    val processIdAttr = requiredValue("processId", ProcessId.serializer())
    val runningOnHostIdAttr = requiredValue("runningOnHostId", HostId.serializer())
    val presentableNameAttr = requiredValue("presentableName", String.serializer())
  }

  override fun toString(): String = "TopologyEndpointEntity($eid, $presentableName, route=$route, process=$processId)"
}

/**
 * Sets all four required attributes inside one change.
 */
fun ChangeScope.TopologyEndpointEntity(route: UID, processId: ProcessId, runningOnHostId: HostId, presentableName: String): TopologyEndpointEntity =
  new(TopologyEndpointEntity) {
    it[TopologyEndpointEntity.routeAttr] = route
    it[TopologyEndpointEntity.processIdAttr] = processId
    it[TopologyEndpointEntity.runningOnHostIdAttr] = runningOnHostId
    it[TopologyEndpointEntity.presentableNameAttr] = presentableName
  }

data class ServiceProviderEntity(override val eid: EID) : Entity {
  val endpoint: TopologyEndpointEntity by endpointAttr
  val providerId: ProviderId by providerIdAttr
  val presentableName: String by providerPresentableNameAttr
  val meta: Map<String, JsonElement>? by metaAttr
  /**
   * For example, endpoint "Backend" and provider "files" give "Backend/files".
   */
  val fullPresentableName: String get() = "${endpoint.presentableName}/$presentableName"

  /**
   * Null when no ServiceEntity exists for this provider id and the API's fqn.
   */
  fun <T : RemoteApi<*>> service(key: ApiKey<T>): Service<T>? =
    entity(ServiceEntity.Provider2apiFqnIndexAttr, providerId to key.descriptor.fqn)?.let { cachedService(key, it) }

  companion object : EntityType<ServiceProviderEntity>(ServiceProviderEntity::class, ::ServiceProviderEntity) {
    val endpointAttr = requiredRef<TopologyEndpointEntity>("endpoint", RefFlags.CASCADE_DELETE_BY)
    /**
     * Only indexed, not unique, so one provider id may appear on several entities.
     */
    val providerIdAttr = requiredValue("providerId", ProviderId.serializer(), Indexing.INDEXED)
    val providerPresentableNameAttr = requiredValue("presentableName", String.serializer())
    /**
     * Optional: null means no meta at all, so tryConform treats every required key as missing.
     */
    val metaAttr = optionalValue("meta", MapSerializer(String.serializer(), JsonElement.serializer()))
  }
}

fun <A : RemoteApi<*>> all(apiKey: ApiKey<A>): Iterable<Service<A>> =
  servicesByFqn(apiKey.descriptor.fqn).map { cachedService(apiKey, it) }

/**
 * The value is a weak reference to the key itself, so the map never keeps an instance alive. An
 * entry vanishes once nobody else holds the instance.
 */
private val services = WeakHashMap<ServiceInstance<*>, WeakReference<ServiceInstance<*>>>()

/**
 * The same service, with its proxy and decoded meta, for as long as someone holds it.
 */
@Suppress("UNCHECKED_CAST")
fun <A : RemoteApi<*>> cachedService(apiKey: ApiKey<A>, service: ServiceEntity): Service<A> {
  val provider = service.provider
  // Built on every call. On a hit it is discarded, and the lookup relies on ServiceInstance
  // equality.
  val fresh = ServiceInstance(apiKey, provider, service.instanceId, provider.endpoint.route, service.impl, service.metaJson)
  // WeakHashMap is not thread-safe, so lookup and insert happen under one lock.
  return synchronized(services) {
    // get() may return null after collection. The fresh instance then takes the slot.
    services[fresh]?.get() as ServiceInstance<A>? ?: fresh.also { services[it] = WeakReference(it) }
  }
}
