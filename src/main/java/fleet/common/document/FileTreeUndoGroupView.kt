/*
 * Presents one global undo group as a group on the file-tree track: it picks the file changes that
 * touch the tree and merges the undo, redo and description attributes stored under each such
 * file's view reference and the shared file-tree reference. Every getter recomputes from
 * globalGroup on each access, so nothing is cached.
 */
package fleet.common.document

import andel.undo.UndoGroupAttributes
import andel.undo.UndoGroupReference
import andel.undo.UndoLogDataReference
import fleet.api.FileAddress
import fleet.api.workspace.document.UndoApi

internal class FileTreeUndoGroupView(globalGroup: GlobalUndoGroup) : GlobalUndoGroupView(globalGroup) {
  private val undoLogDataReferences: List<UndoLogDataReference>
    get() {
      // The per-file references come first and the single file-tree reference last; together they
      // are the keys whose stored attributes get merged.
      val files = affectedFileAddresses.map { FileViewLogDataReference.type.reference(FileViewLogDataReference(it)) }
      return files + fileTreeViewLogDataReferenceType.reference(FileTreeViewLogDataReference)
    }

  private val affectedFileAddresses: List<FileAddress>
    get() = globalGroup
      .fileChanges
      .filter { it.operation.affectsFileTree }
      .map { it.fileAddress }


  val operations: List<UndoApi.FileModificationResult>
    get() = globalGroup.changesByTrack[fileTreeViewLogDataReferenceType.reference(FileTreeViewLogDataReference)]?.map { globalGroup.changes[it.toInt()] }.orEmpty()

  override val attributes: UndoGroupAttributes
    get() = UndoGroupAttributes.empty()
      .withNotNull(UndoGroupAttributes.undo, revertedGroupsUndo)
      .withNotNull(UndoGroupAttributes.redo, revertedGroupsRedo)
      .withNotNull(UndoGroupAttributes.description, description)

  private val revertedGroupsUndo: List<UndoGroupReference>?
    get() = undoLogDataReferences.asSequence()
      .mapNotNull { globalGroup.attributes[it]?.map?.get(UndoGroupAttributes.undo) }
      .flatten()
      .filter(RevertedUndoGroupsFilter)
      .map(UndoGroupPosition)
      .distinct()
      .sorted()
      .map(FileTreeUndoGroupReference)
      .toList()
      .takeIf { it.isNotEmpty() }

  private val revertedGroupsRedo: List<UndoGroupReference>?
    get() = undoLogDataReferences.asSequence()
      .mapNotNull { globalGroup.attributes[it]?.map?.get(UndoGroupAttributes.redo) }
      .flatten()
      .filter(RevertedRedoGroupsFilter)
      .map(UndoGroupPosition)
      .distinct()
      .sorted()
      .map(FileTreeUndoGroupReference)
      .toList()
      .takeIf { it.isNotEmpty() }

  internal val isSound: Boolean
    get() = affectedFileAddresses.isNotEmpty() || globalGroup.documentMoves.isNotEmpty() || globalGroup.attributes[fileTreeViewLogDataReferenceType.reference(FileTreeViewLogDataReference)] != null

  val description: String
    get() {
      // Stored descriptions win, for example "Rename" under two keys gives "Rename"; otherwise a
      // label is inferred from the changes.
      val candidates = globalGroup.attributes.values.mapNotNull { it.map[UndoGroupAttributes.description] }.distinct()
      return if (candidates.isNotEmpty()) candidates.joinToString(", ") else {
        val fileChanges = globalGroup.fileChanges
        // all() is true on an empty list, so with no file changes and no moves the inferred label
        // is "File Deletion".
        val allDeletions = fileChanges.all { it.operation.isDeletion }
        val allCreations = fileChanges.all { it.operation.isCreation }
        val isUndo = revertedGroupsUndo != null
        if (globalGroup.documentMoves.isNotEmpty()) "File Move"
        else if (isUndo) {
           // undoing a creation deletes the files and vice versa
           if (allCreations) "File Deletion"
           else if (allDeletions) "File Creation"
           else "File Move"
        }
        else if (allDeletions) "File Deletion"
        else if (allCreations) "File Creation"
        else "File Move"
      }
    }


  override val contentDebugInfo: String
    get() = description + " affecting " + affectedFileAddresses

}
