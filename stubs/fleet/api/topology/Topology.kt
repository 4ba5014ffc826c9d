// Stand-in for the outside library fleet.api.topology: only the members this module calls.
package fleet.api.topology

import fleet.api.HostId
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.core.InstanceId
import fleet.util.UID
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlin.reflect.KClass

/** The fully qualified name of an API interface; a plain string in JSON, so it can key a map. */
@Serializable
@JvmInline
value class ApiFqn(val fqn: String) {
  override fun toString(): String = fqn
}

class ApiDescriptor<A : RemoteApi<*>>(val remoteApiDescriptor: RemoteApiDescriptor<A>, val metaSerializer: DeserializationStrategy<*>) {
  val fqn: ApiFqn = ApiFqn(remoteApiDescriptor.apiFqn)
}

/** Names an API and the type of the metadata it is registered with; usually an API's companion. */
open class ApiKey<A : RemoteApi<*>>(val descriptor: ApiDescriptor<A>) {
  constructor(api: KClass<A>, metaSerializer: DeserializationStrategy<*>) : this(ApiDescriptor(RemoteApiDescriptor(api), metaSerializer))

  override fun equals(other: Any?): Boolean = other is ApiKey<*> && other.descriptor.fqn == descriptor.fqn
  override fun hashCode(): Int = descriptor.fqn.hashCode()
  override fun toString(): String = "ApiKey(${descriptor.fqn})"
}

val ApiKey<*>.fqn: ApiFqn get() = descriptor.fqn

@Serializable
data class ProviderId(val id: String) {
  override fun toString(): String = id
}

@Serializable
data class ProcessId(val uid: UID)

data class EndpointDescription(val presentableName: String?, val runningOnHostId: HostId, val processId: ProcessId)

interface TopologyApi : RemoteApi<Unit>

val TOPOLOGY_SERVICE_ID: InstanceId = InstanceId("topology")
