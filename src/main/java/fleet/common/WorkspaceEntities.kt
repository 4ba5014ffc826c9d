package fleet.common

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.kernel.DurableEntityType
import fleet.kernel.StorageKey
import fleet.rpc.relay.LobbyAddress
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

val workspaceDbStorageKey: StorageKey = StorageKey("workspace")

@Serializable
enum class SmartModeInitiationReason { USER, AUTOMATIC }

data class WorkspaceEntity(override val eid: EID) : Entity {
  var name: String? by WorkspaceEntity.name
  val workspaceHostId: HostId by WorkspaceEntity.workspaceHostId

  /**
   * Durable, unlike the other workspace entities in this file.
   */
  companion object : DurableEntityType<WorkspaceEntity>(WorkspaceEntity::class, ::WorkspaceEntity) {
    val name = optionalValue("name", String.serializer())
    val workspaceHostId = requiredValue("workspaceHostId", HostId.serializer())
  }
}

data class WorkspaceIdEntity(override val eid: EID) : Entity {
  val workspace: WorkspaceEntity by workspaceAttr
  val workspaceId: WorkspaceId by workspaceIdAttr

  companion object : EntityType<WorkspaceIdEntity>(WorkspaceIdEntity::class, ::WorkspaceIdEntity) {
    /**
     * UNIQUE allows at most one id entity per workspace. Deleting the workspace deletes this
     * entity.
     */
    val workspaceAttr = requiredRef<WorkspaceEntity>("workspace", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    /**
     * No two entities may carry the same WorkspaceId.
     */
    val workspaceIdAttr = requiredValue("workspaceId", WorkspaceId.serializer(), Indexing.UNIQUE)
    /**
     * These are aliases, so workspace and workspaceAttr name the same attribute.
     */
    val workspace get() = workspaceAttr
    val workspaceId get() = workspaceIdAttr
  }
}

data class WorkspacePublishingDataEntity(override val eid: EID) : Entity {
  val lobbyAddress: LobbyAddress by WorkspacePublishingDataEntity.lobbyAddress

  companion object : EntityType<WorkspacePublishingDataEntity>(WorkspacePublishingDataEntity::class, ::WorkspacePublishingDataEntity) {
    /**
     * Not UNIQUE, so a workspace may have several publishing records. They are deleted along with
     * it.
     */
    val workspace = requiredRef<WorkspaceEntity>("workspace", RefFlags.CASCADE_DELETE_BY)
    val lobbyAddress = requiredValue("lobbyAddress", LobbyAddress.serializer())
    /**
     * Optional, and never read by the entity class itself.
     */
    val published = optionalValue("published", LobbyAddress.serializer())
  }
}

data class WorkspaceDirectAddress(override val eid: EID) : Entity {
  val ip: String by WorkspaceDirectAddress.ip
  val port: Int by WorkspaceDirectAddress.port
  val secret: String by WorkspaceDirectAddress.secret

  companion object : EntityType<WorkspaceDirectAddress>(WorkspaceDirectAddress::class, ::WorkspaceDirectAddress) {
    /**
     * Allows at most one direct address per workspace, deleted along with it.
     */
    val workspaceAttr = requiredRef<WorkspaceEntity>("workspace", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    val ip = requiredValue("ip", String.serializer())
    val port = requiredValue("port", Int.serializer())
    val secret = requiredValue("secret", String.serializer())
    val workspace get() = workspaceAttr
  }
}

data class SmartModeInitiationTypeEntity(override val eid: EID) : Entity {
  var smartModeInitiationType: SmartModeInitiationReason by SmartModeInitiationTypeEntity.smartModeInitiationType

  companion object : EntityType<SmartModeInitiationTypeEntity>(SmartModeInitiationTypeEntity::class, ::SmartModeInitiationTypeEntity) {
    /**
     * Allows one initiation type per workspace, deleted along with it.
     */
    val workspaceAttr = requiredRef<WorkspaceEntity>("workspace", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    val smartModeInitiationType = requiredValue("smartModeInitiationType", SmartModeInitiationReason.serializer())
    val workspace get() = workspaceAttr
  }
}
