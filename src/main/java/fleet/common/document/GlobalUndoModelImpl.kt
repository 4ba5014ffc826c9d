/*
 * Builds undo logs for one user's global undo history and finds the undo groups that belong
 * together. getUndoLogInternal reads the type id of a log-data reference and builds either a
 * file-tree log or a per-file view log. Every public getter except getFileTreeUndoLog goes through
 * it. companionGroups turns a global log position into all groups recorded there: document groups,
 * one group per undoable file change, and a file-tree group when that entry's view is sound.
 */
package fleet.common.document

import andel.undo.DocumentUndoGroup
import andel.undo.DocumentUndoLogDataReference
import andel.undo.UndoGroupReference
import andel.undo.UndoLog
import andel.undo.UndoLogDataReference
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.common.user.UserEntity
import fleet.kernel.deprecatedUid

internal class GlobalUndoModelImpl(override val user: UserEntity) : GlobalUndoModel {
  private fun getUndoLogInternal(logData: UndoLogDataReference): UndoLog {
    // Read before the log is built and passed as openedAfter, so each log records how long the
    // global log was when it was opened.
    val size = user.globalUndoLog.size()
    return when (logData.typeId) {
              fileTreeViewLogDataReferenceType.typeId -> FileTreeUndoLog(
                user = user)
              DocumentUndoLogDataReference.type.typeId -> {
                val logData = logData.isa(DocumentUndoLogDataReference.type)!!
                val editLogId = logData.editLogId
                // The edit log entity is asserted non-null, so a reference to an edit log with no
                // entity throws here.
                val fileEntity = entity(DocumentFileEntity.editLogEntityAttr, getEditLogEntity(logData)!!)
                val document = getDocument(logData)
                // An existing document without a file entity has no address
                val fileAddress = if (document != null) document.documentFileEntity?.fileAddress
                                  else fileEntity?.fileAddress
                                       ?: error("Could not find document with edit log ${editLogId}")
                val undoLogFn = undoLogFnDocument(logData, this, fileEntity)
                FileViewUndoLog(user = user,
                                editLogId = editLogId,
                                documentUndoLog = undoLogFn,
                                fileAddress = fileAddress,
                                openedAfter = size)
              }
              FileViewLogDataReference.type.typeId -> {
                val fileViewLogData = logData.isa(FileViewLogDataReference.type)!!
                val fileAddress = fileViewLogData.fileAddress
                // An address may match at most one file entity, and two or more fail the require.
                // None gives null, which still builds a log but with a null editLogId.
                val documentFileEntity = entities(DocumentFileEntity.fileAddressAttr, fileAddress).toList().let { found ->
                  require(found.size <= 1) { "Collection contains more than one matching element: ${found[0]}, ${found[1]}" }
                  found.singleOrNull()
                }
                val editLogId = documentFileEntity?.editLogEntity?.let { deprecatedUid(it) }
                val undoLogFn = undoLogFnFileView(documentFileEntity, this)
                FileViewUndoLog(user = user,
                                editLogId = editLogId,
                                documentUndoLog = undoLogFn,
                                fileAddress = fileAddress,
                                openedAfter = size)
              }
              else -> throw UnsupportedOperationException()
            }
  }

  override fun getDocumentUndoLog(document: DocumentEntity): UndoLog {
    return getUndoLogInternal(DocumentUndoLogDataReference.type.reference(
      DocumentUndoLogDataReference(document.editLogUid)))
  }

  override fun getFileUndoLog(fileAddress: FileAddress): UndoLog {
    return getUndoLogInternal(FileViewLogDataReference.type.reference(
      FileViewLogDataReference(fileAddress)))
  }

  /**
   * Built directly, just as the file-tree branch of getUndoLogInternal builds it.
   */
  override fun getFileTreeUndoLog(): UndoLog = FileTreeUndoLog(user = user)

  override fun getUndoLog(undoGroupReference: UndoGroupReference): UndoLog {
    return getUndoLogInternal(undoGroupReference.logData)
  }

  override fun companionGroups(position: Long): List<UndoGroupReference> {
    // The position must have an entry; a missing one throws here.
    val globalUndoLogEntry = globalUndoLogEntry(position)!!
    val fileAddressGroups: List<UndoGroupReference> = globalUndoLogEntry
      .fileChanges.filter { isUndoableOperation(it.operation) }
      .map { it.fileAddress }
      .map { fileAddress ->
        UndoGroupReference(logData = FileViewLogDataReference.type.reference(
          FileViewLogDataReference(fileAddress)),
          undoGroupPosition = position)
      }
    val fileTreeView = FileTreeUndoGroupView(globalUndoLogEntry)
    // Only a sound file-tree view adds a group, so the list below holds zero or one reference.
    val hasFileTreeGroup = fileTreeView.isSound
    val fileTreeGroups: List<UndoGroupReference> =
      listOfNotNull(if (hasFileTreeGroup) UndoGroupReference(logData = fileTreeViewLogDataReferenceType.reference(
        FileTreeViewLogDataReference), undoGroupPosition = position) else null)
    val documentGroups = globalUndoLogEntry.documentGroups
    // Order is document groups, then file changes in entry order, then the file-tree group.
    // Duplicates are kept, so two changes to one address give two equal references.
    return documentGroups + fileAddressGroups + fileTreeGroups
  }

  override fun companionGroups(undoGroupReference: UndoGroupReference): List<UndoGroupReference> {
    // A document group can belong to several global positions. Each is expanded and the results
    // are joined in order. A global view group is expanded at its own position.
    val undoGroup = getUndoLog(undoGroupReference).resolve(undoGroupReference)
    return when (undoGroup) {
      is DocumentUndoGroup -> undoGroup.globalGroups.flatMap { companionGroups(it.toLong()) }
      is GlobalUndoGroupView -> companionGroups(undoGroupReference.undoGroupPosition)
      else -> error("unknown undo group class: ${undoGroup::class}")
    }
  }

  override fun globalUndoLogEntry(index: Long): GlobalUndoGroup? {
    // Passing null as the default makes an index with no entry return null instead of throwing.
    return user.globalUndoLog.nth(index, null)
  }
}
