package fleet.common.backend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.FileAddress

/**
 * One external library; deleting it deletes its roots.
 */
data class ExternalLibraryEntity(override val eid: EID) : Entity {
  /**
   * Has no attributes of its own; roots refer to it through LibraryAttr.
   */
  companion object : EntityType<ExternalLibraryEntity>(ExternalLibraryEntity::class, ::ExternalLibraryEntity)
}

/**
 * One root (a jar or a folder) of an external library.
 */
data class ExternalLibraryRootEntity(override val eid: EID) : Entity {
  companion object : EntityType<ExternalLibraryRootEntity>(ExternalLibraryRootEntity::class, ::ExternalLibraryRootEntity) {
    val LibraryAttr = requiredRef<ExternalLibraryEntity>("library", RefFlags.CASCADE_DELETE_BY)
    /**
     * Indexed for lookup by address. Not unique, so several roots may share one address.
     */
    val FileAddressAttr = requiredValue("fileAddress", FileAddress.serializer(), Indexing.INDEXED)
  }
}
