package fleet.common.document

import andel.editor.DocumentComponent
import andel.editor.DocumentComponentKey
import andel.operation.EditLog
import andel.operation.Op
import andel.operation.Operation
import andel.text.LineEnding
import andel.text.Text
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.api.*
import fleet.common.started
import fleet.kernel.byUidOrNull
import fleet.kernel.change
import kotlin.test.*

internal fun docAddress(vararg path: String) = FileAddress(HostId("h"), ProtocolPath(path.asList()))

/**
 * Document and file share one edit log; the saved and current separators are both LF, so a new
 * file is clean.
 */
internal fun ChangeScope.newTestDocument(text: String, addr: FileAddress = docAddress("a.txt")): Pair<DocumentEntity, DocumentFileEntity> {
  val log = new(EditLogEntity) { it[EditLogEntity.EditLogAttr] = EditLog() }
  val doc = new(DocumentEntity) { it[DocumentEntity.editLogAttr] = log; it[DocumentEntity.TextAttr] = text }
  return doc to new(DocumentFileEntity) {
    it[DocumentFileEntity.fileAddressAttr] = addr
    it[DocumentFileEntity.editLogEntityAttr] = log
    it[DocumentFileEntity.OperationsSinceLastSaveAttr] = OperationsSinceLastSave(Operation())
    it[DocumentFileEntity.SavedLineSeparatorAttr] = LineEnding.LF
    it[DocumentFileEntity.LineSeparatorAttr] = LineEnding.LF
  }
}

class DocumentFileTest {
  @Test
  fun `a document file is dirty after unsaved edits or a changed line separator, and its id finds it`() = started {
    val file = change { newTestDocument("x").second }
    // An empty operation since the last save means the file is not dirty.
    assertFalse(file.isDirty)
    assertEquals(file, file.documentFileId().uid.byUidOrNull())
    change { file[DocumentFileEntity.OperationsSinceLastSaveAttr] = OperationsSinceLastSave(Operation(Op.Insert("y"))) }
    assertTrue(file.isDirty)
    change {
      // Retain(1) changes nothing, so here only the CRLF separator, which differs from the saved
      // LF, makes the file dirty.
      file[DocumentFileEntity.OperationsSinceLastSaveAttr] = OperationsSinceLastSave(Operation(Op.Retain(1)))
      file[DocumentFileEntity.LineSeparatorAttr] = LineEnding.CRLF
    }
    assertTrue(file.isDirty)
  }

  private class Comp(override val order: Int, val calls: MutableList<String>) : DocumentComponent {
    override fun edit(before: Text, after: Text, op: Operation) { calls += "edit$order $before>$after" }
    override fun onCommit() { calls += "commit$order" }
  }

  private class CompEntity(val order: Int, val calls: MutableList<String>) : DocumentComponentEntity<Comp> {
    /**
     * The eid is the order, so the two entities in the set stay distinct.
     */
    override val eid = order
    override val factory = object : DocumentComponentFactory<Comp> {
      override val key = DocumentComponentKey<Comp>("c")
      override fun ChangeScope.asComponent() = Comp(order, calls)
    }
  }

  @Test
  fun `editComponents edits every component in order, then commits each, and skips an identity operation`() = started {
    val calls = mutableListOf<String>()
    // The set is given out of order; the calls show the components sorted by order.
    val comps = setOf<DocumentComponentEntity<*>>(CompEntity(2, calls), CompEntity(1, calls))
    val (a, b) = Text.fromString("a") to Text.fromString("ab")
    change {
      val doc = newTestDocument("a").first
      doc.editComponents(this, comps, a, b, Operation(Op.Retain(1), Op.Insert("b")))
      // Retain(2) over "ab" is an identity operation, so it adds no calls.
      doc.editComponents(this, comps, b, b, Operation(Op.Retain(2)))
    }
    // Every component is edited first, then each is committed.
    assertEquals(listOf("edit1 a>ab", "edit2 a>ab", "commit1", "commit2"), calls)
  }

  @Test
  fun `an editor config is unique per file address and goes with its document`() = started {
    val a = docAddress(".editorconfig")
    suspend fun config(d: DocumentEntity) = change {
      new(EditorConfigEntity) {
        it[EditorConfigEntity.FileAddressAttr] = a
        it[EditorConfigEntity.EditorConfigDocumentAttr] = d
        it[EditorConfigEntity.OriginsAttr] = EditorConfigEntity.ConfigOrigins.FileSystem
      }
    }
    val doc = change { newTestDocument("root = true").first }
    val cfg = config(doc)
    assertEquals(cfg, entity(EditorConfigEntity.FileAddressAttr, a))
    val doc2 = change { newTestDocument("").first }
    // A second config at the same address is refused, since the address is unique.
    assertFailsWith<IllegalStateException> { config(doc2) }
    assertEquals(setOf(cfg), EditorConfigEntity.all())
    // Deleting the document deletes its config with it.
    change { delete(doc) }
    assertFalse(cfg.exists())
  }
}
