/*
 * Supplies the two notification payload entity types, passed as their companion objects, to the
 * database's entity type provider mechanism.
 */
package fleet.common.notifications

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object SharedExceptionsEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> {
    return listOf(SharedExceptionsOverflowNotificationPayload, SharedExceptionNotificationPayload)
  }
}
