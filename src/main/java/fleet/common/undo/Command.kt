/*
 * Undoable commands: database ones run in a ChangeScope, while effect ones suspend and may return
 * no RevertAction.
 */
package fleet.common.undo

import com.jetbrains.rhizomedb.ChangeScope

sealed interface Command {
  fun interface DatabaseCommand : Command {
    fun execute(scope: ChangeScope): RevertAction
  }

  fun interface EffectCommand : Command {
    suspend fun execute(): RevertAction?
  }
}
