package fleet.common.document

import andel.operation.EditLog
import andel.operation.Operation
import andel.text.LineEnding
import andel.text.Text
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.workspace.document.MediaType
import fleet.kernel.DurableEntityType
import fleet.kernel.deprecatedUid
import fleet.util.UID
import kotlinx.serialization.builtins.serializer

/**
 * The durable record of one text document: its text and its edit log.
 */
data class DocumentEntity(override val eid: EID) : Entity {
  val editLogEntity: EditLogEntity by editLogAttr
  val uid: UID get() = deprecatedUid(this)
  val editLogUid: UID get() = deprecatedUid(editLogEntity)
  /**
   * Null when no file entity refers to this edit log.
   */
  val documentFileEntity: DocumentFileEntity? get() = entity(DocumentFileEntity.editLogEntityAttr, editLogEntity)
  /**
   * Rebuilt from the stored string on every read.
   */
  val text: Text get() = Text.fromString(this[TextAttr])

  companion object : DurableEntityType<DocumentEntity>(DocumentEntity::class, ::DocumentEntity) {
    // UNIQUE, so an edit log belongs to at most one document, which lets asDocument find it.
    val editLogAttr = requiredRef<EditLogEntity>("editLog", RefFlags.UNIQUE)
    val TextAttr = requiredValue("text", String.serializer())
    // ChangeScope.mutate sets this to the id of the last applied change.
    val LastChangeIdAttr = optionalValue("lastChangeId", UID.serializer())
  }
}

/**
 * The edit history of one document.
 */
data class EditLogEntity(override val eid: EID) : Entity {
  val editLog: EditLog by EditLogAttr

  companion object : DurableEntityType<EditLogEntity>(EditLogEntity::class, ::EditLogEntity) {
    val EditLogAttr = requiredValue("editLog", EditLog.serializer())
  }
}

/**
 * Holds the edits made since the last save, composed into one operation.
 */
data class OperationsSinceLastSave(val composed: Operation)

/**
 * The on-disk side of a document.
 */
data class DocumentFileEntity(override val eid: EID) : Entity {
  val fileAddress: FileAddress by fileAddressAttr
  /**
   * Optional, so a file entity may exist with no edit log.
   */
  val editLogEntity: EditLogEntity? by editLogEntityAttr
  val operationsSinceLastSave: OperationsSinceLastSave by OperationsSinceLastSaveAttr
  val savedLineSeparator: LineEnding by SavedLineSeparatorAttr
  val lineSeparator: LineEnding by LineSeparatorAttr

  companion object : EntityType<DocumentFileEntity>(DocumentFileEntity::class, ::DocumentFileEntity) {
    val fileAddressAttr = requiredValue("fileAddress", FileAddress.serializer(), Indexing.INDEXED)
    /**
     * UNIQUE, so one file per edit log, which keeps documentFileEntity to a single match.
     */
    val editLogEntityAttr = optionalRef<EditLogEntity>("editLogEntity", RefFlags.UNIQUE)
    val CanonicalAddressAttr = optionalValue("canonicalAddress", FileAddress.serializer())
    val LoadErrorAttr = optionalValue("loadError", String.serializer())
    /**
     * These three are required, so reading them before they are set fails.
     */
    val OperationsSinceLastSaveAttr = requiredTransient<OperationsSinceLastSave>("operationsSinceLastSave")
    val SavedLineSeparatorAttr = requiredTransient<LineEnding>("savedLineSeparator")
    val LineSeparatorAttr = requiredTransient<LineEnding>("lineSeparator")
  }
}

data class DocumentCodeProfileEntity(override val eid: EID) : Entity {
  val document: DocumentEntity by DocumentAttr

  companion object : EntityType<DocumentCodeProfileEntity>(DocumentCodeProfileEntity::class, ::DocumentCodeProfileEntity) {
    /**
     * Not unique, so a document may have several profiles. They are deleted with it.
     */
    val DocumentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
    /**
     * Indexed for lookup by media type.
     */
    val mediaTypeAttr = requiredValue("mediaType", MediaType.serializer(), Indexing.INDEXED)
  }
}

data class EditorEntity(override val eid: EID) : Entity {
  val document: DocumentEntity by DocumentAttr

  companion object : EntityType<EditorEntity>(EditorEntity::class, ::EditorEntity) {
    /**
     * An editor is deleted together with its document.
     */
    val DocumentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
  }
}
