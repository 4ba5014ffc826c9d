@file:JvmName("ServiceEntityKt")

package fleet.common.topology

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.api.topology.ApiFqn
import fleet.rpc.core.InstanceId
import kotlinx.serialization.json.JsonElement
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
fun ChangeScope.ServiceEntity(
  instanceId: InstanceId,
  apiFqn: ApiFqn,
  metaJson: JsonElement,
  provider: ServiceProviderEntity,
): ServiceEntity =
  ServiceEntity.new {
    it[ServiceEntity.InstanceIdAttr] = instanceId
    it[ServiceEntity.ApiFqnAttr] = apiFqn
    it[ServiceEntity.MetaJsonAttr] = metaJson
    it[ServiceEntity.ProviderAttr] = provider
    // The pair index must be kept in step with ProviderAttr and ApiFqnAttr; a second service for
    // the same provider and API fails its unique constraint.
    it[ServiceEntity.Provider2apiFqnIndexAttr] = provider.providerId to apiFqn
  }

/**
 * Returns null when no service has this instance id.
 */
@ApiStatus.Internal
fun serviceById(instanceId: InstanceId): ServiceEntity? =
  ServiceEntity.InstanceIdAttr.entity(instanceId)

@ApiStatus.Internal
fun servicesByFqn(apiFqn: ApiFqn): Set<ServiceEntity> =
  ServiceEntity.ApiFqnAttr.entities(apiFqn)

/**
 * Uses the provider reference attribute, so the result follows the cascade-deleted set and is
 * empty for a provider without services.
 */
@ApiStatus.Internal
fun servicesByProvider(provider: ServiceProviderEntity): Set<ServiceEntity> =
  ServiceEntity.ProviderAttr.entities(provider)
