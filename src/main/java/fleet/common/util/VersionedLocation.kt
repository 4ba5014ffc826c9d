package fleet.common.util

import andel.operation.EditLog
import andel.operation.bridge
import fleet.api.Location
import fleet.api.LocationInFile
import fleet.common.document.asDocument
import fleet.common.document.location

data class VersionedLocation<out T: Location>(private val location: T, private val editLog: EditLog) {
  // Rebases the location onto the current document state using the edits made since editLog.
  fun realize(): T {
    // A location with no document has nothing to rebase against, so it is returned as captured.
    val document = location.document ?: return location
    val capturedOperation = editLog.bridge(document.asDocument().edits)
    // The cast assumes any location carrying a document is a LocationInFile; otherwise this throws
    // ClassCastException.
    return (location as LocationInFile).rebase(capturedOperation, document.location()) as T
  }
}
