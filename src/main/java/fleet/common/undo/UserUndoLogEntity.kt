package fleet.common.undo

import com.jetbrains.rhizomedb.ChangeScope

class UserUndoLogEntity(index: Int) : Entity<UserUndoLogEntity>(index) {
  companion object : EntityType<UserUndoLogEntity>(::UserUndoLogEntity)

  // A missing stack starts out empty.
  private fun executeEffect(executedCommand: ExecutedCommand.Effect): (UndoStack?) -> UndoStack {
    return { u -> (u ?: UndoStack()).pushExecuted(executedCommand) }
  }

  private fun executeDatabase(executedCommand: ExecutedCommand.Database): (UndoStack?) -> UndoStack {
    return { u -> (u ?: UndoStack()).pushExecuted(executedCommand) }
  }

  private fun executeNextPush(executedCommand: ExecutedCommand): (UndoStack?) -> UndoStack {
    // Unlike the execute builders, this requires an existing stack: a null stack throws instead of
    // starting empty.
    return { u -> u!!.pushExecuted(executedCommand) }
  }

  private fun executedCommandFor(cmd: Command): ChangeScope.() -> ExecutedCommand.Database {
    // The cast throws ClassCastException for any other Command kind; the command executes inside
    // the receiving ChangeScope.
    return { ExecutedCommand.Database((cmd as Command.DatabaseCommand), (cmd as Command.DatabaseCommand).execute(this)) }
  }

  private fun revertPush(command: Command): (UndoStack?) -> UndoStack {
    // Requires an existing stack; null throws.
    return { u -> u!!.pushReverted(command) }
  }

  private fun revertReplace(newTrack: UndoStack): (UndoStack?) -> UndoStack {
    // Ignores the current stack and substitutes newTrack wholesale.
    return { _ -> newTrack }
  }
}
