package fleet.common.fs

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.api.FileAddress

/**
 * Marks a directory, with its whole subtree, as excluded.
 */
data class ExcludedDirectoryEntity(override val eid: EID) : Entity {
  companion object : EntityType<ExcludedDirectoryEntity>(ExcludedDirectoryEntity::class, ::ExcludedDirectoryEntity) {
    /**
     * This attribute is required and indexed, so excluded directories can be found by their
     * address.
     */
    val fileAddressAttr = requiredValue("fileAddress", FileAddress.serializer(), Indexing.INDEXED)
  }
}
