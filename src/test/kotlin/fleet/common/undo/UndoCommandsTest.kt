package fleet.common.undo

import fleet.common.started
import fleet.common.user.UserEntity
import fleet.kernel.change
import fleet.util.UID
import fleet.util.bifurcan.List as BList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.persistentMapOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class UndoCommandsTest {
  private val done = mutableListOf<String>()
  /**
   * Execute adds s to done and revert removes it, so done lists the commands currently applied.
   */
  private fun eff(s: String) = Command.EffectCommand { done += s; RevertAction("-$s", FileViewOrigin) { done.remove(s) } }

  @Test
  fun `an effect command is undone and redone`() = started {
    var n = 0
    executeUndoCommand(Command.EffectCommand { n++; RevertAction("inc", FileViewOrigin) { n-- } }, FileViewOrigin)
    assertEquals(1, n)
    getUserUndoLog()!!.revertNext(FileViewOrigin)
    assertEquals(0, n)
    getUserUndoLog()!!.executeNext(FileViewOrigin)
    assertEquals(1, n)
  }

  @Test
  fun `stacks are per origin, a redo keeps the redo list and a new command clears it`() = started {
    val other = EditorOrigin(UID.random())
    executeUndoCommand(eff("a"), FileViewOrigin)
    executeUndoCommand(eff("b"), FileViewOrigin)
    executeUndoCommand(eff("x"), other)
    val u = getUserUndoLog()!!
    // Two undos on FileViewOrigin remove b and then a, and leave x of the other origin alone.
    repeat(2) { u.revertNext(FileViewOrigin) }
    assertEquals(listOf("x"), done)
    repeat(2) { u.executeNext(FileViewOrigin) }
    assertEquals(listOf("x", "a", "b"), done)
    u.revertNext(FileViewOrigin)
    // A new command after an undo clears the redo list, so the redo that follows does nothing and
    // b stays gone.
    executeUndoCommand(eff("c"), FileViewOrigin)
    u.executeNext(FileViewOrigin)
    assertEquals(listOf("x", "a", "c"), done)
    // The other origin has its own stack, so this reverts x.
    u.revertNext(other)
    assertEquals(listOf("a", "c"), done)
  }

  @Test
  fun `a database command runs in the caller's change and is reverted and redone`() = started {
    // A DatabaseCommand runs in the caller's ChangeScope and must be executed inside change. Its
    // revert opens its own change.
    val cmd = Command.DatabaseCommand { s ->
      val e = s.new(UserEntity) { it[UserEntity.GlobalUndoLogAttr] = BList() }
      RevertAction("add user") { change { delete(e) } }
    }
    change { executeUndoCommand(cmd, FileViewOrigin) }
    assertEquals(1, UserEntity.all().size)
    getUserUndoLog()!!.revertNext(FileViewOrigin)
    assertEquals(0, UserEntity.all().size)
    getUserUndoLog()!!.executeNext(FileViewOrigin)
    assertEquals(1, UserEntity.all().size)
  }

  @Test
  fun `empty histories and null revert actions do nothing`() = started {
    assertNull(getUserUndoLog())
    var n = 0
    // A null revert action: it runs once, and the undo and redo below do not run it again (n stays
    // 1).
    executeUndoCommand(Command.EffectCommand { n++; null }, FileViewOrigin)
    val u = getUserUndoLog()!!
    u.revertNext(FileViewOrigin)
    u.revertNext(EditorOrigin(UID.random()))
    u.executeNext(FileViewOrigin)
    assertEquals(1, n)
    executeUndoCommand(eff("a"), FileViewOrigin)
    // Undo and redo beyond the ends of the history do nothing.
    repeat(2) { u.revertNext(FileViewOrigin) }
    repeat(2) { u.executeNext(FileViewOrigin) }
    assertEquals(listOf("a"), done)
    // Removing the last element of an empty persistent list is expected to give an empty list, not
    // throw.
    assertEquals(persistentListOf(), persistentListOf<Int>().removeLast())
  }

  @Test
  fun `a second undo log makes getUserUndoLog fail`(): Unit = started {
    // A second getOrCreate returns the same entity.
    assertEquals(change { getOrCreateUserUndoLog() }, change { getOrCreateUserUndoLog() })
    // A second undo log entity made directly makes getUserUndoLog throw.
    change { new(UserUndoLogEntity) { it[UserUndoLogEntity.UndoTracksAttr] = persistentMapOf() } }
    assertFailsWith<IllegalArgumentException> { getUserUndoLog() }
  }
}
