/*
 * Keeps undo and redo history as two immutable lists, each used as a stack whose top is its last
 * element. Every operation returns a new UndoStack instead of changing this one, and the remove
 * operations return the new stack paired with the removed command, or null when empty.
 */
package fleet.common.undo

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf

data class UndoStack(
    val executed: PersistentList<ExecutedCommand> = persistentListOf(),
    val reverted: PersistentList<Command> = persistentListOf(),
) {
  // A newly executed command invalidates everything that could be redone.
  internal fun pushExecuted(command: ExecutedCommand) =
      copy(
          executed = executed.add(command),
          reverted = persistentListOf(),
      )

  /**
   * Unlike pushExecuted, this keeps the reverted list, so the remaining redo entries survive a
   * redo.
   */
  internal fun pushRedone(command: ExecutedCommand) = copy(executed = executed.add(command))

  internal fun pushReverted(command: Command) =
      copy(
          reverted = reverted.add(command),
      )

  internal fun removeNextExecuted(): Pair<UndoStack, ExecutedCommand>? {
    if (executed.isEmpty()) return null
    // `executed.last()` still reads this instance's unchanged list, so it returns the element that
    // the copy dropped.
    return copy(executed = executed.removeLast()) to executed.last()
  }

  internal fun removeNextReverted(): Pair<UndoStack, Command>? {
    if (reverted.isEmpty()) return null
    return copy(reverted = reverted.removeLast()) to reverted.last()
  }
}
