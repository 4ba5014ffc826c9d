/*
 * Keeps one undo stack per command origin in a transient attribute of a single entity, and runs
 * commands, undos and redos against those stacks. Effect commands run outside any transaction and
 * are recorded afterwards in a change. Database commands run inside a given change scope and are
 * recorded in that same scope. Undo and redo each take an entry off the stack in one change, run
 * or revert it outside that change, then push the result in a second change.
 */
package fleet.common.undo

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.undo.Command.DatabaseCommand
import fleet.common.undo.Command.EffectCommand
import fleet.common.undo.ExecutedCommand.Database
import fleet.common.undo.ExecutedCommand.Effect
import fleet.kernel.change
import kotlinx.collections.immutable.PersistentMap

data class UserUndoLogEntity(override val eid: Int) : Entity {
  private val undoTracks: PersistentMap<CommandOrigin, UndoStack> by UndoTracksAttr

  /**
   * A null result from the command records nothing and leaves the stack as it was.
   */
  suspend fun execute(command: EffectCommand, origin: CommandOrigin) {
    val action = with(command) {
      execute()
    } ?: return
    change {
      updateUndoStack(origin, executeEffect(Effect(command, action)))
    }
  }

  fun execute(scope: ChangeScope, command: DatabaseCommand, origin: CommandOrigin) {
    val action = with(command) {
      execute(scope)
    }
    scope.updateUndoStack(origin, executeDatabase(Database(command, action)))
  }

  /**
   * Does nothing if the origin has no stack or nothing to undo. The revert runs between the two
   * changes, so it belongs to neither transaction.
   */
  suspend fun revertNext(origin: CommandOrigin) {
    val executedCommand = change {
      val stack = undoTracks[origin] ?: return@change null
      val (newStack, executedCommand) = stack.removeNextExecuted() ?: return@change null
      updateUndoStack(origin, revertReplace(newStack))
      executedCommand
    } ?: return

    val (command, action) = executedCommand.asErasedPair()
    with(action) {
      revert()
    }
    change {
      updateUndoStack(origin, revertPush(command))
    }
  }

  suspend fun executeNext(origin: CommandOrigin) {
    val command = change {
      val stack = this@UserUndoLogEntity.undoTracks[origin] ?: return@change null
      val (newStack, command) = stack.removeNextReverted() ?: return@change null
      set(this@UserUndoLogEntity, UndoTracksAttr, undoTracks.put(origin, newStack))
      command
    } ?: return

    // An effect command that yields null ends the redo here with nothing pushed back. A database
    // command is run again in its own change.
    val executedCommand = when (command) {
      is EffectCommand -> Effect(command, command.execute() ?: return)
      is DatabaseCommand -> change(executedCommandFor(command))
    }

    change {
      updateUndoStack(origin, executeNextPush(executedCommand))
    }
  }

  companion object : EntityType<UserUndoLogEntity>(UserUndoLogEntity::class, { UserUndoLogEntity(it) }) {
    val UndoTracksAttr = requiredTransient<PersistentMap<CommandOrigin, UndoStack>>("undoTracks")
  }

  // Replaces the stack kept for the origin with the result of f applied to the current one (null if absent).
  private fun ChangeScope.updateUndoStack(origin: CommandOrigin, f: (UndoStack?) -> UndoStack) {
    set(this@UserUndoLogEntity, UndoTracksAttr, undoTracks.put(origin, f(undoTracks[origin])))
  }

  // A missing stack starts out empty.
  private fun executeEffect(executedCommand: ExecutedCommand.Effect): (UndoStack?) -> UndoStack {
    return { u -> (u ?: UndoStack()).pushExecuted(executedCommand) }
  }

  private fun executeDatabase(executedCommand: ExecutedCommand.Database): (UndoStack?) -> UndoStack {
    return { u -> (u ?: UndoStack()).pushExecuted(executedCommand) }
  }

  private fun executeNextPush(executedCommand: ExecutedCommand): (UndoStack?) -> UndoStack {
    // Unlike the execute builders, this requires an existing stack: a null stack throws instead of
    // starting empty. A redo keeps the rest of the redo list.
    return { u -> u!!.pushRedone(executedCommand) }
  }

  private fun executedCommandFor(cmd: Command): ChangeScope.() -> ExecutedCommand.Database {
    return { ExecutedCommand.Database((cmd as Command.DatabaseCommand), cmd.execute(this)) }
  }

  private fun revertPush(command: Command): (UndoStack?) -> UndoStack {
    return { u -> u!!.pushReverted(command) }
  }

  /**
   * Ignores the current stack and installs the one computed when the entry was removed.
   */
  private fun revertReplace(newTrack: UndoStack): (UndoStack?) -> UndoStack {
    return { _ -> newTrack }
  }
}
