package fleet.common.backend

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object ExternalLibrariesEntityTypeProvider: EntityTypeProvider {
  /**
   * The getter builds a new list of both entity types on every call.
   */
  override fun getEntityTypes(): List<EntityType<*>> =
      listOf(
        ExternalLibraryEntity,
        ExternalLibraryRootEntity
      )
}
