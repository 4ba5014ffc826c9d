package fleet.common.user

import andel.undo.UndoLogData
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.document.GlobalUndoGroup
import fleet.util.UID
import fleet.util.bifurcan.List

/**
 * A user, with that user's append-only global undo log and the undo logs of their documents, keyed
 * by edit log uid.
 */
data class UserEntity(override val eid: EID) : Entity {
  /**
   * Transient: the log is kept in memory and is never serialized with the entity.
   */
  val globalUndoLog: List<GlobalUndoGroup> by GlobalUndoLogAttr
  /**
   * Null when never set, which differs from an empty map.
   */
  val documentUndoLogs: Map<UID, UndoLogData>? by DocumentUndoLogsAttr

  companion object : EntityType<UserEntity>(UserEntity::class, ::UserEntity) {
    /**
     * Required, so every UserEntity must be created with a global undo log.
     */
    val GlobalUndoLogAttr = requiredTransient<List<GlobalUndoGroup>>("globalUndoLog")
    val DocumentUndoLogsAttr = optionalTransient<Map<UID, UndoLogData>>("documentUndoLogs")
  }
}
