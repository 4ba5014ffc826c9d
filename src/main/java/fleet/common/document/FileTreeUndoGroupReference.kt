package fleet.common.document

import andel.undo.UndoGroupReference
import kotlin.jvm.internal.Lambda

internal object FileTreeUndoGroupReference : Lambda<UndoGroupReference>(1), (Long) -> UndoGroupReference {
  /**
   * Rebuilds a group reference at the given position, always tagged with file tree view log data.
   */
  override fun invoke(position: Long): UndoGroupReference {
    // Builds the same reference as FileTreeUndoLog, so both point into the one file tree log.
    return UndoGroupReference(fileTreeViewLogDataReferenceType
      .reference(FileTreeViewLogDataReference), position)
  }
}
