/*
 * Sends undo commands to one user undo log stored in the database, creating that log on first use.
 * Effect commands open their own change to get the log, while database commands run inside the
 * caller's ChangeScope.
 */
package fleet.common.undo

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.kernel.change
import fleet.util.EnumSet
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.serialization.builtins.serializer

/**
 * A boolean setting, false by default, with no contexts, stored locally or per project.
 */
val newUndoEnabled: SettingsKey<Boolean> =
  SettingsKey(
    key = "newUndoEnabled",
    defaultValue = false,
    kSerializer = Boolean.serializer(),
    supportContexts = false,
    locations = EnumSet.of(SettingsLocation.LOCAL, SettingsLocation.PROJECT),
  )

/**
 * Both branches give the same pair, so callers lose which subtype they had.
 */
fun ExecutedCommand.asErasedPair(): Pair<Command, RevertAction> =
  when (this) {
    is ExecutedCommand.Effect -> originalCommand to revertAction
    is ExecutedCommand.Database -> originalCommand to revertAction
  }

suspend fun executeUndoCommand(
  cmd: Command.EffectCommand,
  origin: CommandOrigin,
) {
  // The log is fetched or created inside its own change, and execute runs after that change
  // returns.
  change { getOrCreateUserUndoLog() }.execute(cmd, origin)
}

fun ChangeScope.executeUndoCommand(
  cmd: Command.DatabaseCommand,
  origin: CommandOrigin,
) {
  getOrCreateUserUndoLog().execute(this, cmd, origin)
}

// Returns the only undo log, or null if there is none; more than one is an error.
fun getUserUndoLog(): UserUndoLogEntity? {
  var found: UserUndoLogEntity? = null
  var seen = false
  for (entity in UserUndoLogEntity.all()) {
    // Fails at the second entity, so the message names the first two found.
    require(!seen) { "Collection contains more than one matching element: $found, $entity" }
    found = entity
    seen = true
  }
  return found
}

fun ChangeScope.getOrCreateUserUndoLog(): UserUndoLogEntity =
  getUserUndoLog() ?: new(UserUndoLogEntity) {
    // A new log starts with an empty track map.
    it[UserUndoLogEntity.UndoTracksAttr] = persistentMapOf()
  }

fun <T : Any> PersistentList<T>.removeLast(): PersistentList<T> =
  if (this.isEmpty()) this
  else removeAt(size - 1)
