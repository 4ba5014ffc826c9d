/*
 * Provides DocumentEntity as the only entity type returned by this provider.
 */
package fleet.common.document

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object DocumentEntityEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> = listOf(DocumentEntity)
}
