package fleet.common.document

import andel.undo.AbstractUndoGroup
import andel.undo.CustomIndexedValue
import andel.undo.DocumentUndoLogDataReference
import andel.undo.UndoGroupAttributes
import andel.undo.UndoGroupReference
import andel.undo.UndoLog
import andel.undo.UndoLogData
import andel.undo.UndoLogDataReference
import andel.operation.EditLog
import andel.operation.Operation
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.workspace.document.UndoApi
import fleet.common.user.UserEntity
import fleet.kernel.byUidOrNull
import fleet.kernel.deprecatedUid
import fleet.rpc.core.Blob
import kotlinx.serialization.Serializable

/**
 * A user's view over the global, cross-file undo log.
 */
interface GlobalUndoModel {
  val user: UserEntity
  fun getDocumentUndoLog(document: DocumentEntity): UndoLog
  fun getFileUndoLog(fileAddress: FileAddress): UndoLog
  fun getFileTreeUndoLog(): UndoLog
  fun getUndoLog(undoGroupReference: UndoGroupReference): UndoLog
  fun companionGroups(position: Long): List<UndoGroupReference>
  fun companionGroups(undoGroupReference: UndoGroupReference): List<UndoGroupReference>
  fun globalUndoLogEntry(index: Long): GlobalUndoGroup?
}

enum class FileOperation {
  Creation, Deletion, Move, Modification;

  /**
   * Only Modification leaves the tree as it was; the other three change it.
   */
  val affectsFileTree: Boolean get() = this != Modification
  val isDeletion: Boolean get() = this == Deletion
  val isCreation: Boolean get() = this == Creation
}

data class GlobalFileChange(val fileAddress: FileAddress, val operation: FileOperation)

/**
 * One entry of the global undo log. [filesBefore] and [filesAfter] hold the content hash of each
 * touched file that exists before or after the group.
 */
data class GlobalUndoGroup(
  val fileChanges: List<GlobalFileChange> = emptyList(),
  val changes: List<UndoApi.FileModificationResult> = emptyList(),
  val changesByTrack: Map<UndoLogDataReference, List<Long>> = emptyMap(),
  val attributes: Map<UndoLogDataReference, UndoGroupAttributes> = emptyMap(),
  val documentMoves: List<Pair<FileAddress, FileAddress>> = emptyList(),
  val documentGroups: List<UndoGroupReference> = emptyList(),
  val filesBefore: Map<FileAddress, Blob> = emptyMap(),
  val filesAfter: Map<FileAddress, Blob> = emptyMap(),
) {
  fun fileBefore(fileAddress: FileAddress): Blob? = filesBefore[fileAddress]
  fun fileAfter(fileAddress: FileAddress): Blob? = filesAfter[fileAddress]
}

abstract class GlobalUndoGroupView(val globalGroup: GlobalUndoGroup) : AbstractUndoGroup

/**
 * Attributes come from the group's entry for this file's view, or are empty.
 */
data class FileUndoGroupView(private val group: GlobalUndoGroup, val fileAddress: FileAddress) : GlobalUndoGroupView(group) {
  override val attributes: UndoGroupAttributes
    get() = globalGroup.attributes[FileViewLogDataReference.type.reference(FileViewLogDataReference(fileAddress))]
            ?: UndoGroupAttributes.empty()

  override val contentDebugInfo: String
    get() = "changes of $fileAddress"
}

@Serializable
data class FileViewLogDataReference(val fileAddress: FileAddress) {
  companion object {
    val type = UndoLogDataReference.Type<FileViewLogDataReference>("fileView")
  }
}

@Serializable
data object FileTreeViewLogDataReference

val fileTreeViewLogDataReferenceType = UndoLogDataReference.Type<FileTreeViewLogDataReference>("fileTreeView")

/**
 * The sound file-tree groups of the user's global undo log, as one undo log.
 */
internal class FileTreeUndoLog(private val user: UserEntity) : UndoLog {
  // Wraps the nth global group. Positions run from 0 to size - 1.
  private fun view(position: Long) = FileTreeUndoGroupView(user.globalUndoLog.nth(position))

  // Returns the first sound group in the order given, or null when the range has none.
  private fun at(positions: LongProgression) = positions.firstNotNullOfOrNull { p ->
    view(p).takeIf { it.isSound }?.let {
      CustomIndexedValue(UndoGroupReference(fileTreeViewLogDataReferenceType.reference(FileTreeViewLogDataReference), p), it)
    }
  }

  // Scans backwards from the newest group.
  override fun last() = at(user.globalUndoLog.size() - 1 downTo 0L)
  // At position 0 the range is empty, so this gives null.
  override fun previous(reference: UndoGroupReference) = at(reference.undoGroupPosition - 1 downTo 0L)
  // At the last position the range is empty, so this gives null.
  override fun next(reference: UndoGroupReference) = at(reference.undoGroupPosition + 1 until user.globalUndoLog.size())
  // Orders by position alone, since every reference shares the same log data reference.
  override val indicesComparator: Comparator<UndoGroupReference> = compareBy { it.undoGroupPosition }
  override fun resolve(reference: UndoGroupReference): AbstractUndoGroup = view(reference.undoGroupPosition)
  // Always throws, because the file tree has no text.
  override fun computeComposition(edits: EditLog, fromTimestamp: Long, toTimestamp: Long): Operation =
    throw UnsupportedOperationException("The file tree has no text to compose")
}

fun globalUndoModel(user: UserEntity): GlobalUndoModel = GlobalUndoModelImpl(user)

internal fun getEditLogEntity(ref: DocumentUndoLogDataReference): EditLogEntity? =
  ref.editLogId.byUidOrNull<Entity>() as? EditLogEntity

internal fun getDocument(ref: DocumentUndoLogDataReference): DocumentEntity? =
  getEditLogEntity(ref)?.let { entity(DocumentEntity.editLogAttr, it) }

internal fun undoLogFnDocument(ref: DocumentUndoLogDataReference, model: GlobalUndoModel, fileEntity: DocumentFileEntity?): () -> UndoLogData? =
  { model.user.documentUndoLogs?.get(ref.editLogId) }

internal fun undoLogFnFileView(fileEntity: DocumentFileEntity?, model: GlobalUndoModel): () -> UndoLogData? =
  { fileEntity?.editLogEntity?.let { model.user.documentUndoLogs?.get(deprecatedUid(it)) } }

/**
 * Only a modification keeps the file on both sides, so only it belongs to the file's own undo log;
 * the other operations belong to the file tree.
 */
fun isUndoableOperation(op: FileOperation): Boolean = !op.affectsFileTree
