/*
 * Clears the load error on the worker's document file by setting that attribute to null within a
 * change scope.
 */
package fleet.common.document

import com.jetbrains.rhizomedb.ChangeScope

internal class ClearLoadErrorChange(private val worker: DocumentFileWorkerEntity) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.set(worker.documentFile, DocumentFileEntity.LoadErrorAttr, null)
  }
}
