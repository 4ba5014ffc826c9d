package com.jetbrains.X

import andel.undo.UndoGroupReference
import andel.undo.UndoLogDataReference
import andel.undo.sameUndoLogDataReferenceType
import fleet.common.document.FileTreeUndoGroupViewRevertedGroupsRedo2
import fleet.common.document.FileTreeUndoGroupViewRevertedGroupsUndo2
import fleet.common.document.FileTreeViewLogDataReference
import fleet.common.document.FileViewLogDataReference
import fleet.common.document.fileTreeViewLogDataReferenceType
import kotlin.test.Test
import kotlin.test.assertEquals

class UndoGroupPredicatesTest {
  @Test
  fun `reverted groups of file views and of the file tree view are kept, others dropped`() {
    val refs = listOf(
      UndoLogDataReference(FileViewLogDataReference.type.typeId, null),
      fileTreeViewLogDataReferenceType.reference(FileTreeViewLogDataReference),
      sameUndoLogDataReferenceType.reference(Unit),
      UndoLogDataReference(UndoLogDataReference.TypeId("document"), null),
    ).map { UndoGroupReference(it, 3L) }
    for (p in listOf(FileTreeUndoGroupViewRevertedGroupsUndo2, FileTreeUndoGroupViewRevertedGroupsRedo2)) {
      assertEquals(listOf(true, true, false, false), refs.map(p))
    }
  }
}
