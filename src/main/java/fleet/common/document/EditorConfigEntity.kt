/*
 * Stores one durable record tying a file address to the document holding its editor config, and
 * whether that config was read from disk or converted from a legacy format.
 */
package fleet.common.document

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.FileAddress
import fleet.kernel.DurableEntityType
import kotlinx.serialization.Serializable

data class EditorConfigEntity(override val eid: EID) : Entity {

  var fileAddress: FileAddress by FileAddressAttr
  var editorConfigDocument: DocumentEntity by EditorConfigDocumentAttr
  var origins: ConfigOrigins by OriginsAttr

  @Serializable
  enum class ConfigOrigins {
    FileSystem,
    ConvertedFromLegacy
  }

  companion object : DurableEntityType<EditorConfigEntity>(EditorConfigEntity::class, ::EditorConfigEntity) {

    /**
     * Unique index allows at most one entity per file address.
     */
    val FileAddressAttr = requiredValue<FileAddress>("fileAddress", FileAddress.serializer(), Indexing.UNIQUE)

    val EditorConfigDocumentAttr = requiredRef<DocumentEntity>(
      name = "editorConfigDocument",
      RefFlags.UNIQUE,
      RefFlags.CASCADE_DELETE_BY
    )

    /**
     * Stored under the name "origin", and not indexed, so it cannot be looked up by value.
     */
    val OriginsAttr = requiredValue<ConfigOrigins>("origin", ConfigOrigins.serializer(), Indexing.NOT_INDEXED)
  }
}
