/*
 * Provides DocumentFileEntity as the single entity type returned by this provider.
 */
package fleet.common.document

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object DocumentFileEntityEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> = listOf(DocumentFileEntity)
}
