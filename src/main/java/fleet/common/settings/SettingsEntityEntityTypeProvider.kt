/*
 * Supplies four settings entity types to rhizomedb through its EntityTypeProvider interface as one
 * fixed list.
 */
package fleet.common.settings

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object SettingsEntityEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> {
    return listOf(SharedSettingsFile, SettingsFileParsingErrorEntity, DocumentSettingsFileRelation, FileSettingsPropertyEntity)
  }
}
