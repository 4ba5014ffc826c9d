/*
 * Moves user preferences from a ".fleet" directory under the user home into the app config
 * directory, but only when that directory holds no settings, keymap or theme yet. The entry point
 * resolves both paths from the coroutine context, checks the target with hasPreferences, then
 * walks the old directory. Listed entries are moved (a directory keeps only its top-level .json
 * and .DS_Store files), a clashing log config is renamed, and all other entries are left. Move and
 * delete failures are logged, not thrown, so one failure does not stop the rest; the old directory
 * is removed only if it ends up empty.
 */
package fleet.common

import fleet.dock.connectors.getAppConfigPath
import fleet.dock.connectors.getUserHomePath
import fleet.util.logging.KLoggers
import kotlin.coroutines.coroutineContext
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

internal object SettingsMigration {
  val logger = KLoggers.logger(SettingsMigration::class)
}

private const val logConfName = "log.conf.toml"
private const val dsStoreName = ".DS_Store"

// Files or directories that should be migrated
private val entriesToBeMoved = setOf("settings.json", "keymap", "themes", logConfName, dsStoreName)

/**
 * Throws IllegalArgumentException if either path is absent from the context; does nothing when
 * ~/.fleet is missing or the target already has preferences.
 */
suspend fun migratePreferencesFromUserHomeIfNeeded() {
  val newPath = Paths.get(requireNotNull(getAppConfigPath(coroutineContext)) { "configPath should be set for the migration" })
  val userHomePath = Paths.get(requireNotNull(getUserHomePath(coroutineContext)) { "userHome should be set for the migration" }).resolve(".fleet")
  if (Files.exists(userHomePath) && !newPath.hasPreferences()) {
    migrateFleetDirectory(userHomePath, newPath)
  }
  else {
    SettingsMigration.logger.info { "Settings migration is not needed" }
  }
}

/**
 * Any one of the three is enough; a themes directory counts only with at least one top-level .json
 * file.
 */
private fun Path.hasPreferences(): Boolean {
  val isSettingsExists = Files.exists(resolve("settings.json"))
  val isKeymapExists = Files.exists(resolve("keymap/user.json"))
  val isThemeExists = with(resolve("themes")) {
    Files.exists(this) && listDirectoryEntries("*.json").isNotEmpty()
  }
  return isSettingsExists || isKeymapExists || isThemeExists
}

/**
 * Moved files keep their names under target; subdirectories and non-json files stay behind, so the
 * source is deleted only when nothing remains.
 */
private fun Path.migratePath(target: Path) {
  if (!Files.isDirectory(this)) {
    movePath(target)
  }
  else {
    Files.createDirectories(target)
    listDirectoryEntries()
      .filter { !Files.isDirectory(it) && (it.name.endsWith(".json") || it.name == dsStoreName) }
      .forEach { it.movePath(target.resolve(it.name)) }
    if (listDirectoryEntries().isEmpty()) {
      deletePath()
    }
    else {
      SettingsMigration.logger.warn { "$this is not deleted because it's left non-empty" }
    }
  }
}

private fun Path.movePath(target: Path) {
  try {
    // Without a replace option this fails if target already exists, which is logged and the source
    // kept.
    Files.move(this, target)
  }
  catch (e: Exception) {
    SettingsMigration.logger.error(e) { "failed to move $this to $target" }
  }
}

private fun Path.deletePath() {
  try {
    Files.delete(this)
  }
  catch (e: Exception) {
    SettingsMigration.logger.error(e) { "failed to delete $this" }
  }
}

private fun migrateFleetDirectory(currentPath: Path, targetPath: Path) {
  require(Files.isDirectory(currentPath) && currentPath.name == ".fleet") { "Only .fleet directory is expected to be migrated" }
  SettingsMigration.logger.info { "migrating preferences from ~/.fleet to configPath" }
  currentPath.listDirectoryEntries().forEach {
    SettingsMigration.logger.info { "moving $it" }
    val newLogFile = targetPath.resolve(logConfName)
    when {
      it.name == logConfName && Files.exists(newLogFile) -> {
        // If both old and new log files exist put the old one into target directory with other name
        it.movePath(targetPath.resolve("userhome_log.conf.toml"))
      }
      entriesToBeMoved.contains(it.name) -> it.migratePath(targetPath.resolve(it.name))
      else -> SettingsMigration.logger.info { "${it.name} was skipped due to be not preferences related" }
    }
  }
  if (currentPath.listDirectoryEntries().size == 1) {// there is only the ".DS_Store" file left and should be also removed
    val ds = currentPath.resolve(dsStoreName)
    if (Files.exists(ds)) ds.deletePath()
  }
  if (currentPath.listDirectoryEntries().isEmpty()) {
    SettingsMigration.logger.info { "deleting ~/.fleet" }
    currentPath.deletePath()
  }
  else {
    SettingsMigration.logger.warn { "~/.fleet is still not empty after migration. It can be deleted manually with saving the needed files." }
  }
}
