/*
 * Lists AiInfoProviderEntity as the only entity type this provider supplies to the rhizome
 * database.
 */
package fleet.common.ai

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object AiCommonEntityTypeProvider : EntityTypeProvider {
    override fun getEntityTypes(): List<EntityType<*>> {
        return listOf(AiInfoProviderEntity)
    }
}
