/*
 * Replays a captured document edit inside a database change and returns a revert action that
 * undoes it. execute finds the document owning the edit log, rebases and applies the edit, and
 * keeps its inverse. The revert action later opens its own change and rebases that inverse onto
 * the document as it then is before applying it.
 */
package fleet.common.undo

import andel.operation.CapturedOperation
import andel.operation.invert
import andel.operation.rebase
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import fleet.common.document.ChangeDocument
import fleet.common.document.DbMutableDocument
import fleet.common.document.DocumentEntity
import fleet.common.document.EditLogEntity
import fleet.common.document.asDocument
import fleet.common.document.maybeShared
import fleet.common.document.mutate
import fleet.kernel.DurableRef
import fleet.kernel.change
import fleet.util.UID
import fleet.util.openmap.BoundedOpenMap

data class DocumentEditCommand(
  private val editLog: DurableRef<EditLogEntity>,
  private val operation: CapturedOperation,
) : Command.DatabaseCommand {

  override fun execute(scope: ChangeScope): RevertAction {
    val editLogEntity = editLog.deref()
    // The !! throws if no document entity refers to this edit log.
    val document = entity(DocumentEntity.editLogAttr, editLogEntity)!!

    // inverse takes the CapturedOperation that ends the inner block.
    val inverse = document.mutate(scope, BoundedOpenMap.empty()) {
      scope.maybeShared(document) {
        // Rebase the captured edit onto the document's current state before reapplying it.
        val rebasedOperation = CapturedOperation(operation.operation, editLogEntity.editLog)
          .rebase(document.asDocument())

        val changeDocument = ChangeDocument(
          document.eid,
          UID.random(),
          rebasedOperation
        )

        mutate(changeDocument)
        // The inverse is tied to the same edit log so it can be rebased in performUndo.
        CapturedOperation(rebasedOperation.invert(), editLogEntity.editLog)
      }
    }

    return RevertAction(
      "Document editing",
      EditorOrigin(editLog.uid)
    ) {
      performUndo(inverse)
    }
  }

  private suspend fun performUndo(inverse: CapturedOperation) {
    // Undo runs in a new change, after execute's scope has ended, so the edit log and document are
    // looked up again.
    change {
      val editLogEntity = editLog.deref()
      val document = entity(DocumentEntity.editLogAttr, editLogEntity)!!

      // The inverse of the edit as applied is rebased over whatever changed the document since.
      val inverted = inverse.rebase(document.asDocument())

      document.mutate(this, BoundedOpenMap.empty()) {
        (this as DbMutableDocument).editWithoutUndo(inverted)
      }
    }
  }
}
