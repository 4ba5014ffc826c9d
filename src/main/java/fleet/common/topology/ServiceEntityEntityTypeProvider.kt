/*
 * Registers ServiceEntity as the only entity type this provider supplies to the database.
 */
package fleet.common.topology

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object ServiceEntityEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> {
    return listOf(
      ServiceEntity
    )
  }
}
