package fleet.common.services

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.topology.ApiFqn
import fleet.common.document.DocumentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.DurableEntityType
import fleet.rpc.core.InstanceId
import fleet.util.UID
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.PairSerializer

/**
 * The API instances one provider offers for one document, and the project roots they serve.
 */
data class DocumentServiceInfoEntity(override val eid: EID) : Entity {
  val apis: Map<ApiFqn, InstanceId> by apisAttr

  companion object : DurableEntityType<DocumentServiceInfoEntity>(DocumentServiceInfoEntity::class, ::DocumentServiceInfoEntity) {
    // (document uid, provider uid)
    val keyAttr = requiredValue("key", PairSerializer(UID.serializer(), UID.serializer()), Indexing.UNIQUE)
    /**
     * This map goes from API name to the instance that serves it for this document.
     */
    val apisAttr = requiredValue("apis", MapSerializer(ApiFqn.serializer(), InstanceId.serializer()))
    /**
     * This attribute is transient and takes no serializer, unlike the other attributes of this
     * durable type.
     */
    val sharedProjectRootEntitiesAttr = requiredTransient<Set<SharedProjectRootEntity>>("sharedProjectRootEntities")
    /**
     * Deleting the service provider deletes this entity as well.
     */
    val serviceProviderEntityAttr = requiredRef<ServiceProviderEntity>("serviceProvider", RefFlags.CASCADE_DELETE_BY)
    /**
     * Deleting the document also deletes this entity, so no entry outlives its document.
     */
    val documentEntityAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
  }
}
