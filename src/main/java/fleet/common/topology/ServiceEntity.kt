/*
 * Stores each service a provider exposes as a durable database entity, keyed by instance id and
 * API name and carrying JSON metadata. The ChangeScope factory sets every required attribute,
 * including a (providerId, apiFqn) pair whose unique index stops one provider from registering two
 * services for the same API. The top-level lookups read back through the indexed attributes, so
 * they find only entities written with those values.
 */
package fleet.common.topology

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.Presentable
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.api.topology.ApiFqn
import fleet.api.topology.ProviderId
import fleet.kernel.DurableEntityType
import fleet.rpc.core.InstanceId
import kotlinx.serialization.builtins.PairSerializer
import kotlinx.serialization.json.JsonElement
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class ServiceEntity(override val eid: Int) : Entity, Presentable {

  companion object : DurableEntityType<ServiceEntity>(ServiceEntity::class, ::ServiceEntity) {
    internal val ProviderAttr: Attributes<ServiceEntity>.Required<ServiceProviderEntity> =
      requiredRef("provider", RefFlags.CASCADE_DELETE_BY)

    /**
     * Unique index: at most one entity per instance id, which lets serviceById return a single
     * entity or null.
     */
    internal val InstanceIdAttr: Attributes<ServiceEntity>.Required<InstanceId> =
      requiredValue("instanceId", InstanceId.serializer(), Indexing.UNIQUE)

    /**
     * Indexed but not unique, so several providers may expose the same API and servicesByFqn
     * returns a set.
     */
    internal val ApiFqnAttr: Attributes<ServiceEntity>.Required<ApiFqn> =
      requiredValue("apiFqn", ApiFqn.serializer(), Indexing.INDEXED)

    internal val MetaJsonAttr: Attributes<ServiceEntity>.Required<JsonElement> =
      requiredValue("metaJson", JsonElement.serializer())

    // Unique per (provider, api) pair: a provider exposes at most one service per API.
    internal val Provider2apiFqnIndexAttr: Attributes<ServiceEntity>.Required<Pair<ProviderId, ApiFqn>> = requiredValue(
      "provider2apiFqnIndex",
      PairSerializer(ProviderId.serializer(), ApiFqn.serializer()),
      Indexing.UNIQUE,
    )
  }

  val provider: ServiceProviderEntity by ProviderAttr

  val apiFqn: ApiFqn by ApiFqnAttr

  val instanceId: InstanceId by InstanceIdAttr

  val metaJson: JsonElement by MetaJsonAttr

  override val presentableText: String
    get() = "ServiceEntity2(${apiFqn.fqn}, $eid)"
}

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
    // Derived from the provider and apiFqn at creation; a second service with an equal pair
    // collides with the unique index.
    it[ServiceEntity.Provider2apiFqnIndexAttr] = provider.providerId to apiFqn
  }

@ApiStatus.Internal
fun serviceById(instanceId: InstanceId): ServiceEntity? =
  ServiceEntity.InstanceIdAttr.entity(instanceId)

@ApiStatus.Internal
fun servicesByFqn(apiFqn: ApiFqn): Set<ServiceEntity> =
  ServiceEntity.ApiFqnAttr.entities(apiFqn)

@ApiStatus.Internal
fun servicesByProvider(provider: ServiceProviderEntity): Set<ServiceEntity> =
  ServiceEntity.ProviderAttr.entities(provider)
