/*
 * Builds, inside one ChangeScope, the database entities that publish local services in the
 * topology. registerServiceProvider creates an endpoint with a random process id and adds a
 * DispatchMarker and a DirectConnectionMarker for it. It then calls buildServiceProvider, which
 * adds a provider and runs the caller's body against an ApiRegistration. Each register call
 * creates a ServiceEntity in the target partition and an ImplementationContainer holding the live
 * object. Values passed to put are collected and written as provider metadata after the body
 * returns. createOrReplaceTopologyEndpoint reuses an endpoint found by route only when its process
 * id matches.
 */
package fleet.common.topology.impl

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import fleet.api.HostId
import fleet.api.topology.ApiFqn
import fleet.api.topology.EndpointDescription
import fleet.api.topology.ProcessId
import fleet.api.topology.ProviderId
import fleet.api.topology.TOPOLOGY_SERVICE_ID
import fleet.api.topology.TopologyApi
import fleet.api.workspace.LOG_COLLECTOR_SERVICE_ID
import fleet.api.workspace.LogCollector
import fleet.common.topology.ApiRegistration
import fleet.common.topology.Contract
import fleet.common.topology.ServiceEntity
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.TopologyEndpointEntity
import fleet.common.topology.servingHostKey
import fleet.kernel.rebase.REMOTE_KERNEL_SERVICE_ID
import fleet.kernel.rebase.RemoteKernel
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.core.InstanceId
import fleet.util.UID
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.jetbrains.annotations.ApiStatus

/**
 * Used only as the class passed to the logger at the end of this file.
 */
private object RegisterServiceProvider

@ApiStatus.Internal
fun ChangeScope.registerServiceProvider(
  targetPartition: Int,
  presentableName: String,
  providerId: ProviderId,
  route: UID,
  runningOnHostId: HostId,
  calleeScope: CoroutineScope,
  body: ApiRegistration.() -> Unit,
): TopologyEndpointEntity {
  val endpoint = newTopologyEndpoint(targetPartition, presentableName, route, runningOnHostId, ProcessId(UID.random()))

  // Both markers refer to the endpoint, but only the second one is created inside
  // withPartOf(endpoint).
  new(DispatchMarker) {
    DispatchMarker.topologyEndpointAttr(this, endpoint)
  }

  withPartOf(endpoint) {
    new(DirectConnectionMarker) {
      DirectConnectionMarker.topologyEndpointAttr(this, endpoint)
    }
  }

  buildServiceProvider(presentableName, endpoint, providerId, targetPartition, calleeScope, body)

  return endpoint
}

@ApiStatus.Internal
@Deprecated(message = "to be inlined, usage is a filthy hack")
fun ChangeScope.buildServiceProvider(
  presentableName: String,
  topologyEndpoint: TopologyEndpointEntity,
  providerId: ProviderId,
  targetPartition: Int,
  calleeScope: CoroutineScope,
  body: ApiRegistration.() -> Unit,
): ServiceProviderEntity {
  val provider = newServiceProvider(topologyEndpoint, presentableName, providerId, null)

  // Collects the values from put calls, keyed by key.key, so a later put with the same key
  // replaces the earlier one; the map is stored only after body has finished.
  val metaMap: MutableMap<String, JsonElement> = mutableMapOf()
  object : ApiRegistration {
    override fun <V> put(key: Contract.MetaKey<V>, value: V) {
      metaMap[key.key] = Json.encodeToJsonElement(key.valueSerializer, value)
    }

    override fun <A : RemoteApi<M>, M> register(
      remoteApiDescriptor: RemoteApiDescriptor<A>,
      implementation: A,
      meta: M,
      metaSerializer: KSerializer<M>,
    ): InstanceId {
      // well-known APIs get fixed instance ids, others a random one
      val instanceId = when (remoteApiDescriptor.apiFqn) {
        TopologyApi::class.qualifiedName -> TOPOLOGY_SERVICE_ID
        RemoteKernel::class.qualifiedName -> REMOTE_KERNEL_SERVICE_ID
        LogCollector::class.qualifiedName -> LOG_COLLECTOR_SERVICE_ID
        else -> InstanceId("${remoteApiDescriptor.apiFqn}#${UID.random()}")
      }
      // Every registered service gets a ServiceEntity in targetPartition, carrying its meta
      // encoded as JSON through the given serializer.
      val apiFqn = ApiFqn(remoteApiDescriptor.apiFqn)

      val service = withDefaultPart(targetPartition) {
        ServiceEntity(instanceId, apiFqn, Json.encodeToJsonElement(metaSerializer, meta), provider)
      }

      // The container holding the in-memory implementation always goes into partition 1, whatever
      // targetPartition is. The descriptor and calleeScope are stored alongside the
      // implementation.
      withDefaultPart(1) {
        new(ImplementationContainer) {
          ImplementationContainer.serviceAttr(this, service)
          ImplementationContainer.implAttr(this, Implementation.Instance(implementation, remoteApiDescriptor, calleeScope))
        }
      }

      // For TopologyApi, RemoteKernel and LogCollector this is the fixed constant. Any other API
      // gets its fqn plus '#' and a random UID, so registering the same API twice gives two
      // different ids.
      return instanceId
    }
  }.body()

  // Without any put call, the provider keeps the null meta it received from newServiceProvider.
  if (metaMap.isNotEmpty()) {
    this@buildServiceProvider[provider, ServiceProviderEntity.metaAttr] = metaMap
  }
  return provider
}

@ApiStatus.Internal
fun ChangeScope.newTopologyEndpoint(
  targetPartition: Int,
  presentableName: String = "unnamed",
  route: UID,
  runningOnHostId: HostId,
  processId: ProcessId,
): TopologyEndpointEntity {
  return withDefaultPart(targetPartition) {
    TopologyEndpointEntity(route, processId, runningOnHostId, presentableName)
  }
}

@ApiStatus.Internal
fun ChangeScope.newServiceProvider(
  topologyEndpoint: TopologyEndpointEntity,
  presentableName: String = "unnamed",
  providerId: ProviderId,
  servingHostId: HostId?,
  meta: Map<String, JsonElement>? = null,
): ServiceProviderEntity {
  return withPartOf(topologyEndpoint) {
    // Example: with meta null and a servingHostId, the result is a one-entry map under
    // servingHostKey. With servingHostId null, meta is stored exactly as passed, possibly null.
    // The host entry overrides any entry in meta that uses the same key.
    val augmentedMeta = if (servingHostId == null) meta else {
      (meta ?: emptyMap()) + (servingHostKey.key to Json.encodeToJsonElement(HostId.serializer(), servingHostId))
    }
    new(ServiceProviderEntity) {
      ServiceProviderEntity.endpointAttr(this, topologyEndpoint)
      ServiceProviderEntity.providerIdAttr(this, providerId)
      ServiceProviderEntity.providerPresentableNameAttr(this, presentableName)
      ServiceProviderEntity.metaAttr(this, augmentedMeta)
    }
  }
}

fun ChangeScope.createOrReplaceTopologyEndpoint(targetPartition: Int, route: UID, description: EndpointDescription): TopologyEndpointEntity {
  val existingEndpoint = entity(TopologyEndpointEntity.routeAttr, route)
  if (existingEndpoint == null) {
    return newTopologyEndpoint(targetPartition, description.presentableName ?: "unnamed", route, description.runningOnHostId, description.processId)
  }
  else {
    // A matching process id returns the existing endpoint untouched. A different process id under
    // the same route deletes the old endpoint and creates a fresh one from the description, with a
    // missing name becoming "unnamed".
    return if (existingEndpoint.processId == description.processId) {
      existingEndpoint
    }
    else {
      logger.info {
        "Removing existing provider [${existingEndpoint}] as it has the same provider id as the new one [${description}]"
      }
      delete(existingEndpoint)
      newTopologyEndpoint(targetPartition, description.presentableName ?: "unnamed", route, description.runningOnHostId, description.processId)
    }
  }
}

/**
 * Created lazily, on the first log call.
 */
private val logger by lazy { KLoggers.logger(RegisterServiceProvider::class) }
