package fleet.common.undo

/**
 * A command that has been executed keeping a reference to an action that reverts the
 * changes caused by the execution of the corresponding command
 */
sealed interface ExecutedCommand {
  /**
   * Pairs an executed effect command with the action that reverts its changes.
   */
  data class Effect(
    val originalCommand: Command.EffectCommand,
    val revertAction: RevertAction,
  ) : ExecutedCommand

  /**
   * Pairs an executed database command with the action that reverts its changes.
   */
  data class Database(
    val originalCommand: Command.DatabaseCommand,
    val revertAction: RevertAction,
  ) : ExecutedCommand
}
