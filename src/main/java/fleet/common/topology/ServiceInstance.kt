/*
 * Represents one remote service instance. The RPC proxy and the decoded metadata are each built
 * lazily on first access and then reused.
 */
package fleet.common.topology

import fleet.api.topology.ApiKey
import fleet.common.topology.impl.Implementation
import fleet.common.topology.impl.contextualRpcProxy
import fleet.rpc.RemoteApi
import fleet.rpc.core.InstanceId
import fleet.util.UID
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * As a data class, equality and hashing compare all six constructor fields, metaJson included.
 */
internal data class ServiceInstance<A : RemoteApi<*>>(
  private val apiKey: ApiKey<A>,
  private val serviceProviderEntity: ServiceProviderEntity,
  private val instanceId: InstanceId,
  private val route: UID,
  private val impl: Implementation?,
  private val metaJson: JsonElement,
) : Service<A> {
  override val api: A by lazy {
    // impl may be null and is passed through as is.
    contextualRpcProxy(apiKey.descriptor.remoteApiDescriptor, route, instanceId, impl)
  }

  val metaInternal: Any? by lazy {
    try {
      Json.decodeFromJsonElement(apiKey.descriptor.metaSerializer, metaJson)
    }
    catch (e: SerializationException) {
      // The failure names the instance and API. Since lazy caches no exception, the next access
      // decodes again.
      throw RuntimeException("Failed to deserialize meta for service $instanceId (${apiKey.descriptor.fqn})", e)
    }
  }

  override val provider: ServiceProviderEntity
    get() = serviceProviderEntity

  override fun toString(): String {
    return "Service(${apiKey.descriptor.fqn.fqn}/$instanceId)"
  }
}
