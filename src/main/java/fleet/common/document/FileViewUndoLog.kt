/*
 * Combines a user's undo history for one file into a single UndoLog: first the groups from the
 * user's global undo log that affected this file before position openedAfter, then the groups of
 * the file's own document undo log. A reference is tagged either as a file view, holding a global
 * log position, or as a document reference. checkReference rejects references that belong to
 * another edit log or another file. The methods next and previous move through the global groups
 * and step over into the document log at its position 0. documentUndoLog is called again on each
 * use, so its current state is always read.
 */
package fleet.common.document

import andel.operation.EditLog
import andel.operation.Operation
import andel.undo.AbstractUndoGroup
import andel.undo.CustomIndexedValue
import andel.undo.DocumentUndoLogDataReference
import andel.undo.UndoGroupReference
import andel.undo.UndoLog
import andel.undo.UndoLogData
import andel.undo.sameUndoLogDataReferenceType

import fleet.api.FileAddress
import fleet.common.user.UserEntity
import fleet.util.UID
import fleet.util.asReversedSequence
import fleet.util.bifurcan.List

class FileViewUndoLog(
  val user: UserEntity,
  val editLogId: UID?,
  val documentUndoLog: () -> UndoLogData?,
  val fileAddress: FileAddress?,
  val openedAfter: Long
) : UndoLog {
  /**
   * The getter reads user.globalUndoLog on every access instead of keeping a copy.
   */
  private val globalUndoLog: List<GlobalUndoGroup>
    get() = user.globalUndoLog

  override fun last(): CustomIndexedValue<UndoGroupReference, AbstractUndoGroup>? {
    // The document log wins; the global history is used only when there is no document log or it
    // returns no last group.
    return documentUndoLog()?.last()
           ?: fileAddress?.let { lastGroupBefore(openedAfter) }
  }

  // A group counts only when the file has content both before and after it.
  private fun lastGroupBefore(trimAt: Long): CustomIndexedValue<UndoGroupReference, AbstractUndoGroup>? {
    if (fileAddress == null) return null
    // indexOfFirst counts back from the end of [0, trimAt), so with trimAt=10 and a match at 7 it
    // returns 2, giving 10-1-2=7; with no match it returns -1, giving 10, which the next line
    // turns into null.
    val position = trimAt - 1 - globalUndoLog.slice(0L, trimAt).asReversedSequence()
      .indexOfFirst { group -> group.fileBefore(fileAddress) != null && group.fileAfter(fileAddress) != null }
    if (position >= trimAt) return null
    return viewAt(position)
  }

  private fun firstGroupFrom(trimFrom: Long, trimTo: Long): CustomIndexedValue<UndoGroupReference, AbstractUndoGroup>? {
    if (fileAddress == null) return null
    // With trimFrom=5 and a match at 6, indexOfFirst returns 1, giving 6; with no match it returns
    // -1, giving 4, which is below trimFrom and so yields null.
    val position = trimFrom + globalUndoLog.slice(trimFrom, trimTo)
      .indexOfFirst { group -> group.fileBefore(fileAddress) != null && group.fileAfter(fileAddress) != null }
    if (position < trimFrom) return null
    return viewAt(position)
  }

  /**
   * The reference carries a FileViewLogDataReference for this file, so resolve and checkReference
   * can later recognize it.
   */
  private fun viewAt(globalGroupRef: Long): CustomIndexedValue<UndoGroupReference, AbstractUndoGroup> {
    requireNotNull(fileAddress)
    return CustomIndexedValue(
      UndoGroupReference(
        FileViewLogDataReference.type.reference(FileViewLogDataReference(fileAddress)),
        globalGroupRef
      ),
      FileUndoGroupView(globalUndoLog.nth(globalGroupRef), fileAddress)
    )
  }

  /**
   * Reference types not listed here pass without a check.
   */
  private fun checkReference(ref: UndoGroupReference) {
    when (ref.logData.typeId) {
      DocumentUndoLogDataReference.type.typeId -> {
        val logDataReference = ref.logData.isa(DocumentUndoLogDataReference.type)!!
        if (logDataReference.editLogId != editLogId) {
          logger.error { "Edit Log ID mismatch: ${logDataReference.editLogId} != $editLogId" }
          throw IllegalArgumentException("Edit Log ID mismatch: ${logDataReference.editLogId} != $editLogId")
        }
      }
      FileViewLogDataReference.type.typeId -> {
        val logDataReference = ref.logData.isa(FileViewLogDataReference.type)!!
        if (logDataReference.fileAddress != fileAddress) {
          logger.error { "File address mismatch: ${logDataReference.fileAddress} != ${fileAddress}, $editLogId" }
          throw IllegalArgumentException("File address mismatch")
        }
      }
      sameUndoLogDataReferenceType.typeId, fileTreeViewLogDataReferenceType.typeId ->
        {
          logger.error { "GroupReference mismatch: $this != $ref" }
          throw IllegalArgumentException("GroupReference mismatch")
        }
    }
  }

  /**
   * File-view references get 0 and document references get 1, so global history sorts before
   * document groups; any other type gets -1.
   */
  private fun typeOrder(it: UndoGroupReference) =
    listOf(FileViewLogDataReference.type.typeId, DocumentUndoLogDataReference.type.typeId).indexOf(it.logData.typeId)

  /**
   * Each compared reference is checked, so comparing against a foreign reference throws
   * IllegalArgumentException.
   */
  override val indicesComparator: Comparator<UndoGroupReference>
    get() = compareBy<UndoGroupReference> {
      checkReference(it)
      typeOrder(it)
    }.thenBy { it.undoGroupPosition }

  override fun resolve(reference: UndoGroupReference): AbstractUndoGroup {
    checkReference(reference)
    return when (reference.logData.typeId) {
      DocumentUndoLogDataReference.type.typeId -> {
        documentUndoLog()!!.resolve(reference)
      }
      FileViewLogDataReference.type.typeId -> {
        FileUndoGroupView(
          globalUndoLog.nth(reference.undoGroupPosition),
          fileAddress!!
        )
      }
      else -> throw UnsupportedOperationException()
    }
  }

  /**
   * Throws when there is no document log.
   */
  override fun computeComposition(edits: EditLog, fromTimestamp: Long, toTimestamp: Long): Operation =
    documentUndoLog()!!.computeComposition(edits, fromTimestamp, toTimestamp)

  override fun next(reference: UndoGroupReference): CustomIndexedValue<UndoGroupReference, AbstractUndoGroup>? {

    checkReference(reference)

    val log = documentUndoLog()

    // After a file-view reference, the search looks only up to openedAfter; if it finds nothing,
    // it continues at position 0 of a non-empty document log.
    return when {
      reference.logData.typeId == DocumentUndoLogDataReference.type.typeId ->
        log!!.next(reference)
      else ->
        firstGroupFrom(
          reference.undoGroupPosition + 1,
          openedAfter
        )
        ?: log?.run {
          when {
            size > 0 -> CustomIndexedValue(
              UndoGroupReference(id, 0L), get(0L)
            )
            else -> null
          }
        }
    }
  }

  override fun previous(reference: UndoGroupReference): CustomIndexedValue<UndoGroupReference, AbstractUndoGroup>? {

    checkReference(reference)

    // A document reference at position 0 falls to the else branch and steps back into the global
    // history before openedAfter.
    return when {
      reference.logData.typeId == DocumentUndoLogDataReference.type.typeId && reference.undoGroupPosition > 0 -> {
        documentUndoLog()!!.previous(reference)
      }
      reference.logData.typeId == FileViewLogDataReference.type.typeId -> {
        lastGroupBefore(reference.undoGroupPosition)
      }
      else -> {
        lastGroupBefore(openedAfter)
      }
    }

  }
}
