/*
 * Writes the given canonical address, which may be null, to the worker's document file within a
 * change scope, applied when the scope is invoked.
 */
package fleet.common.document

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.FileAddress

internal class SetCanonicalAddressChange(private val worker: DocumentFileWorkerEntity, private val canonicalAddress: FileAddress?) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.set(worker.documentFile, DocumentFileEntity.CanonicalAddressAttr, canonicalAddress)
  }
}
