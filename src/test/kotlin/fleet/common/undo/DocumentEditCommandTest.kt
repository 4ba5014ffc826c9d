package fleet.common.undo

import andel.operation.CapturedOperation
import andel.operation.EditLog
import andel.operation.Operation
import fleet.common.document.DocumentEntity
import fleet.common.document.EditLogEntity
import fleet.common.document.mutate
import fleet.common.started
import fleet.kernel.DurableRef
import fleet.kernel.change
import fleet.kernel.deprecatedUid
import fleet.util.openmap.BoundedOpenMap
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNull

class DocumentEditCommandTest {
  @Test
  fun `a document edit is applied, undone and redone through the undo log`() = started {
    val doc = change {
      val el = new(EditLogEntity) { it[EditLogEntity.EditLogAttr] = EditLog() }
      new(DocumentEntity) { it[DocumentEntity.editLogAttr] = el; it[DocumentEntity.TextAttr] = "abc" }
    }
    val ref = DurableRef<EditLogEntity>(doc.editLogUid)
    val o = EditorOrigin(ref.uid)
    // replace("abc", 1, 2, "X") turns "abc" into "aXc". It is captured against the log as it is
    // now.
    val cmd = DocumentEditCommand(ref, CapturedOperation(Operation.replace("abc", 1, 2, "X"), doc.editLogEntity.editLog))
    change { executeUndoCommand(cmd, o) }
    assertEquals("aXc", doc.text.toString())
    val id = doc[DocumentEntity.LastChangeIdAttr]
    getUserUndoLog()!!.revertNext(o)
    assertEquals("abc", doc.text.toString())
    getUserUndoLog()!!.executeNext(o)
    assertEquals("aXc", doc.text.toString())
    // Redo records a new change, so the last change id differs from the first apply.
    assertNotEquals(id, doc[DocumentEntity.LastChangeIdAttr])
    // This edit bypasses the undo log. The later undo of "X" must be rebased over it: "ZaXc"
    // becomes "Zabc".
    change { doc.mutate(this, BoundedOpenMap.empty()) { edit(Operation.replace("aXc", 0, 0, "Z")) } }
    getUserUndoLog()!!.revertNext(o)
    assertEquals("Zabc", doc.text.toString())
  }

  @Test
  fun `an edit log that no document refers to fails the change and records nothing`() = started {
    val el = change { new(EditLogEntity) { it[EditLogEntity.EditLogAttr] = EditLog() } }
    val ref = DurableRef<EditLogEntity>(deprecatedUid(el))
    val cmd = DocumentEditCommand(ref, CapturedOperation(Operation.replace("", 0, 0, "X"), EditLog()))
    // With no document for the edit log, the change throws. Nothing from it persists, so no undo
    // log exists afterwards.
    assertFailsWith<NullPointerException> { change { executeUndoCommand(cmd, EditorOrigin(ref.uid)) } }
    assertNull(getUserUndoLog())
  }
}
