package fleet.common.document

import andel.editor.Document
import andel.editor.MutableDocument
import andel.operation.EditLog
import andel.operation.Operation
import andel.text.Text
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.SharedPart
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.partition
import fleet.api.FileAddress
import fleet.api.document.DocumentFileId
import fleet.kernel.byUidOrNull
import fleet.kernel.shared
import fleet.util.UID
import fleet.util.openmap.BoundedOpenMap

/**
 * One edit of a document, recorded under [changeId].
 */
data class ChangeDocument(val documentEid: EID, val changeId: UID, val operation: Operation)

/**
 * A document whose text and edit log are read from and written to the database in [changeScope].
 */
class DbMutableDocument internal constructor(private val document: DocumentEntity, private val changeScope: ChangeScope) : MutableDocument {
  /**
   * Each write replaces the whole stored string.
   */
  override var text: Text
    get() = document.text
    set(value) = with(changeScope) { document[DocumentEntity.TextAttr] = value.toString() }

  override var edits: EditLog
    get() = document.editLogEntity.editLog
    set(value) = with(changeScope) { document.editLogEntity[EditLogEntity.EditLogAttr] = value }

  fun editWithoutUndo(op: Operation) = edit(op)
}

/**
 * meta is not used.
 */
fun <T> DocumentEntity.mutate(changeScope: ChangeScope, meta: BoundedOpenMap<DocumentEntity, Any>, body: MutableDocument.() -> T): T =
  DbMutableDocument(this, changeScope).body()

fun ChangeScope.mutate(change: ChangeDocument) {
  val document = DocumentEntity(change.documentEid)
  // The edit is applied before LastChangeIdAttr is set, so the stored id always names a change
  // already made.
  DbMutableDocument(document, this).edit(change.operation)
  document[DocumentEntity.LastChangeIdAttr] = change.changeId
}

fun <T> ChangeScope.maybeShared(entity: Entity, body: ChangeScope.() -> T): T =
  if (partition(entity.eid) == SharedPart) shared(body) else body()

/**
 * A snapshot of the current text and edit log.
 */
fun DocumentEntity.asDocument(): Document = Document(text, editLogEntity.editLog)

/**
 * Throws IllegalStateException when no entity has this uid.
 */
private fun DocumentFileId.documentFile(): DocumentFileEntity = uid.byUidOrNull() ?: error("No document file $this")

fun DocumentFileId.asDocument(): Document =
  entity(DocumentEntity.editLogAttr, documentFile().editLogEntity ?: error("Document file $this has no edit log"))!!.asDocument()

fun DocumentFileId.location(): FileAddress = documentFile().fileAddress
