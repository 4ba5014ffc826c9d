package fleet.common.document

import andel.operation.EditLog
import andel.operation.Operation
import andel.text.LineEnding
import andel.undo.CustomIndexedValue
import andel.undo.DocumentUndoGroup
import andel.undo.DocumentUndoLogDataReference
import andel.undo.UndoGroupAttributes
import andel.undo.UndoGroupAttributes.Companion.description
import andel.undo.UndoGroupAttributes.Companion.redo
import andel.undo.UndoGroupAttributes.Companion.undo
import andel.undo.UndoGroupReference
import andel.undo.UndoLogData
import andel.undo.UndoLogDataReference
import andel.undo.sameUndoLogDataReferenceType
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.common.document.FileOperation.Creation
import fleet.common.document.FileOperation.Deletion
import fleet.common.document.FileOperation.Modification
import fleet.common.started
import fleet.common.user.UserEntity
import fleet.kernel.change
import fleet.rpc.core.Blob
import fleet.util.UID
import fleet.util.bifurcan.List as BList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class GlobalUndoModelTest {
  private fun file(n: String) = FileAddress(HostId("h"), ProtocolPath(listOf(n)))
  private val a = file("a")
  private val b = file("b")
  /**
   * A reference to one file's view log; the file-tree log has a single reference.
   */
  private fun fvData(f: FileAddress) = FileViewLogDataReference.type.reference(FileViewLogDataReference(f))
  private val treeData = fileTreeViewLogDataReferenceType.reference(FileTreeViewLogDataReference)
  /**
   * The position p is the group's index in the user's global undo log.
   */
  private fun fv(p: Long, f: FileAddress = a) = UndoGroupReference(fvData(f), p)
  private fun tree(p: Long) = UndoGroupReference(treeData, p)
  private fun docRef(p: Long, uid: UID = UID.random()) =
    UndoGroupReference(DocumentUndoLogDataReference.type.reference(DocumentUndoLogDataReference(uid)), p)
  private fun attrs(vararg e: Pair<UndoGroupAttributes.Key<*>, Any>) = UndoGroupAttributes(UndoGroupAttributes.Entries(mapOf(*e)))
  /**
   * A modification whose content blob is the same before and after.
   */
  private fun mod(f: FileAddress, h: String, at: Map<UndoLogDataReference, UndoGroupAttributes> = emptyMap()) =
    GlobalUndoGroup(listOf(GlobalFileChange(f, Modification)), attributes = at, filesBefore = mapOf(f to Blob(h)), filesAfter = mapOf(f to Blob(h)))
  /**
   * The i-th operation touches file "f$i"; moved adds a move from a to b.
   */
  private fun ops(vararg o: FileOperation, at: Map<UndoLogDataReference, UndoGroupAttributes> = emptyMap(), moved: Boolean = false) =
    GlobalUndoGroup(o.mapIndexed { i, op -> GlobalFileChange(file("f$i"), op) }, attributes = at, documentMoves = if (moved) listOf(a to b) else emptyList())

  private suspend fun user(vararg g: GlobalUndoGroup, docs: Map<UID, UndoLogData>? = null) = change {
    new(UserEntity) { it[UserEntity.GlobalUndoLogAttr] = BList.of(*g); it[UserEntity.DocumentUndoLogsAttr] = docs }
  }

  @Test
  fun `a file's undo log walks the global groups that change the file`() = started {
    val g0 = mod(a, "0", mapOf(fvData(a) to attrs(description to "edit a"), treeData to attrs(description to "tree")))
    val g2 = mod(a, "2")
    // Position 1 only creates a, and the file's log passes over it: previous of 2 is 0.
    val g1 = GlobalUndoGroup(listOf(GlobalFileChange(a, Creation)), filesAfter = mapOf(a to Blob("1")))
    val u = user(g0, g1, g2)
    val log = globalUndoModel(u).getFileUndoLog(a)
    // The log was taken before this append, so its last group stays at position 2.
    change { u[UserEntity.GlobalUndoLogAttr] = u.globalUndoLog.addLast(mod(a, "3")) }
    assertEquals(CustomIndexedValue(fv(2), FileUndoGroupView(g2, a)), log.last())
    assertEquals(CustomIndexedValue(fv(0), FileUndoGroupView(g0, a)), log.previous(fv(2)))
    assertNull(log.previous(fv(0)))
    assertEquals(fv(2), log.next(fv(0))?.index)
    assertNull(log.next(fv(2)))
    assertEquals(FileUndoGroupView(g0, a), log.resolve(fv(0)))
    // Attributes come from the group's entry under a's view reference; g2 has none.
    assertEquals("edit a", log.resolve(fv(0)).attributes[description])
    assertNull(log.resolve(fv(2)).attributes[description])
  }

  @Test
  fun `references of another log are refused`(): Unit = started {
    val m = globalUndoModel(user(mod(a, "0")))
    val log = m.getFileUndoLog(a)
    // References from another file, the file tree, a document, or an unrelated type are all
    // refused.
    for (r in listOf(fv(0, b), tree(0), docRef(0), UndoGroupReference(sameUndoLogDataReferenceType.reference(Unit), 0))) {
      assertFailsWith<IllegalArgumentException> { log.resolve(r) }
      assertFailsWith<IllegalArgumentException> { log.previous(r) }
      assertFailsWith<IllegalArgumentException> { log.indicesComparator.compare(fv(0), r) }
    }
    // getUndoLog does not support an unknown reference type.
    assertFailsWith<UnsupportedOperationException> { m.getUndoLog(UndoGroupReference(sameUndoLogDataReferenceType.reference(Unit), 0)) }
  }

  @Test
  fun `a document's undo log follows the file's global groups with the document's own groups`() = started {
    val doc = change {
      val el = new(EditLogEntity) { it[EditLogEntity.EditLogAttr] = EditLog() }
      new(DocumentFileEntity) {
        it[DocumentFileEntity.fileAddressAttr] = a; it[DocumentFileEntity.editLogEntityAttr] = el
        it[DocumentFileEntity.OperationsSinceLastSaveAttr] = OperationsSinceLastSave(Operation())
        it[DocumentFileEntity.SavedLineSeparatorAttr] = LineEnding.LF; it[DocumentFileEntity.LineSeparatorAttr] = LineEnding.LF
      }
      new(DocumentEntity) { it[DocumentEntity.editLogAttr] = el; it[DocumentEntity.TextAttr] = "" }
    }
    val d0 = docRef(0, doc.editLogUid)
    // This document group is tied to global position 2.
    val dg = DocumentUndoGroup(0, 1, globalGroups = listOf(2))
    // Position 1 changes only b, so it is not in a's log.
    val m = globalUndoModel(user(mod(a, "0"), mod(b, "1"), mod(a, "2"), docs = mapOf(doc.editLogUid to UndoLogData(d0.logData, listOf(dg)))))
    val log = m.getDocumentUndoLog(doc)
    assertEquals(CustomIndexedValue(d0, dg), log.last())
    assertEquals(fv(2), log.previous(d0)?.index)
    assertEquals(CustomIndexedValue(d0, dg), log.next(fv(2)))
    // a's file log also ends with the document's group.
    assertEquals(d0, m.getFileUndoLog(a).last()?.index)
    // The comparator puts the global positions first and then the document group.
    assertEquals(listOf(fv(0), fv(2), d0), listOf(d0, fv(2), fv(0)).sortedWith(log.indicesComparator))
    // A group of another document's log is refused.
    assertFailsWith<IllegalArgumentException> { log.resolve(docRef(0)) }
    assertEquals(listOf(fv(2)), m.companionGroups(d0))
  }

  @Test
  fun `companion groups list the document groups, the undoable file changes, then the sound file-tree group`(): Unit = started {
    val d = docRef(5)
    // Creates b and modifies a; the companions are the document group, a's view group and the tree
    // group.
    val g0 = GlobalUndoGroup(listOf(GlobalFileChange(b, Creation), GlobalFileChange(a, Modification)), documentGroups = listOf(d))
    val g1 = mod(a, "1")
    val m = globalUndoModel(user(g0, g1))
    assertEquals(listOf(d, fv(0), tree(0)), m.companionGroups(0))
    // A modification only, so there is no tree group.
    assertEquals(listOf(fv(1)), m.companionGroups(1))
    assertEquals(listOf(d, fv(0), tree(0)), m.companionGroups(tree(0)))
    assertEquals(listOf(fv(1)), m.companionGroups(fv(1)))
    assertEquals(g1, m.globalUndoLogEntry(1))
    assertNull(m.globalUndoLogEntry(99))
    // Position 99 has no entry: globalUndoLogEntry gives null, but companionGroups throws.
    assertFailsWith<NullPointerException> { m.companionGroups(99) }
  }

  @Test
  fun `the file-tree log keeps the sound groups and describes them`() = started {
    val undoTree = mapOf<UndoLogDataReference, UndoGroupAttributes>(treeData to attrs(undo to listOf(fv(3), tree(1), docRef(7), fv(3, b))))
    // Positions 0 to 7; 4 and 5 carry undo attributes for the tree.
    val m = globalUndoModel(user(
      ops(Creation, Creation), mod(a, "0"), ops(Deletion), ops(Creation, Deletion, Modification),
      ops(Creation, at = undoTree + (fvData(file("f0")) to attrs(redo to listOf(tree(2)))) + (fvData(b) to attrs(undo to listOf(tree(9))))),
      ops(Deletion, at = undoTree), ops(Modification, moved = true),
      ops(Creation, at = mapOf(fvData(a) to attrs(description to "A"), treeData to attrs(description to "B"), fvData(b) to attrs(description to "A"))),
    ))
    val t = m.getFileTreeUndoLog()
    val seen = generateSequence(t.last()) { t.previous(it.index) }.map { it.index.undoGroupPosition to it.value.attributes[description] }
    // Position 1 only modifies a file and is left out; 3 and 6 read as moves; 4 and 5 read as the
    // opposite of their operation; 7 joins the duplicate "A" with "B".
    assertEquals(listOf(7L to "A, B", 6L to "File Move", 5L to "File Creation", 4L to "File Deletion", 3L to "File Move",
      2L to "File Deletion", 0L to "File Creation"), seen.toList())
    // Next of 0 skips position 1.
    assertEquals(tree(2), t.next(tree(0))?.index)
    // fv(3) and fv(3, b) both become tree(3), tree(1) is kept, and the document reference is
    // dropped.
    assertEquals(listOf(tree(1), tree(3)), t.resolve(tree(4)).attributes[undo])
    // f0 is changed at position 4, so its redo is kept; b is not, so its undo is ignored.
    assertEquals(listOf(tree(2)), t.resolve(tree(4)).attributes[redo])
    // Position 0 has no undo attributes.
    assertNull(t.resolve(tree(0)).attributes[undo])
  }
}
