/*
 * Derives a document file id from the entity's uid and reports whether it has unsaved changes.
 */
package fleet.common.document

import andel.operation.isIdentity

import fleet.api.document.DocumentFileId
import fleet.kernel.deprecatedUid

fun DocumentFileEntity.documentFileId() = DocumentFileId(deprecatedUid(this))

val DocumentFileEntity.isDirty: Boolean
  get() {
    val isHistorySaved = operationsSinceLastSave.composed.isIdentity
    // Dirty when edits since the last save do not compose to a no-op, or when the line separator
    // differs from the saved one.
    return !(isHistorySaved) || savedLineSeparator != lineSeparator
  }
