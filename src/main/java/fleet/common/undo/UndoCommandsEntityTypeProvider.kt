/*
 * Exposes UserUndoLogEntity to rhizomedb as the only entity type this provider lists.
 */
package fleet.common.undo

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object UndoCommandsEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> = listOf(UserUndoLogEntity)
}
