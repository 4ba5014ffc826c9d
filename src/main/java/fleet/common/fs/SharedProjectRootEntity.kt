package fleet.common.fs

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import fleet.kernel.DurableEntityType
import fleet.util.UID

/**
 * The id is unique, so each UID maps to at most one shared root.
 */
data class SharedProjectRootEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<SharedProjectRootEntity>(SharedProjectRootEntity::class, ::SharedProjectRootEntity) {
    val idAttr = requiredValue("id", UID.serializer(), Indexing.UNIQUE)
  }
}
