package fleet.common

import fleet.common.settings.fleetPreferencesPathRoot
import fleet.dock.connectors.DockPaths
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createParentDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.streams.toList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class SettingsMigrationTest {
  private val home = createTempDirectory()
  private val cfg = createTempDirectory()
  /**
   * The old folder's name comes from the preferences root for a start with no config path, placed
   * under the temporary home.
   */
  private val old: Path = home.resolve(started(DockPaths(null, home.toString())) { fleetPreferencesPathRoot() }!!.name)

  private fun migrate(cfgPath: String? = cfg.toString(), homePath: String? = home.toString()) =
    started(DockPaths(cfgPath, homePath)) { migratePreferencesFromUserHomeIfNeeded() }

  /**
   * Each file holds its own original path, so a check can tell which copy ended up where.
   */
  private fun Path.put(vararg names: String) = names.forEach { resolve(it).createParentDirectories().writeText("$this/$it") }

  private fun Path.files() = if (!exists()) emptySet() else Files.walk(this).use { s ->
    s.toList().filter { it.isRegularFile() }.map { relativize(it).toString().replace('\\', '/') }.toSet()
  }

  @Test
  fun `preferences move from the user home to the config path, the rest stays`() {
    old.put("settings.json", "keymap/user.json", "keymap/sub/x.json", "themes/t.json", "log.conf.toml", ".DS_Store", "notes.txt")
    migrate()
    // Only top-level keymap files move. A nested keymap folder and unknown files such as notes.txt
    // stay behind.
    assertEquals(setOf("settings.json", "keymap/user.json", "themes/t.json", "log.conf.toml", ".DS_Store"), cfg.files())
    assertEquals("$old/keymap/user.json", cfg.resolve("keymap/user.json").readText())
    assertEquals(setOf("keymap/sub/x.json", "notes.txt"), old.files())
    // The themes folder is removed once it is emptied.
    assertFalse(old.resolve("themes").exists())
  }

  @Test
  fun `an existing log config keeps its place, a leftover DS_Store alone is deleted with the old folder`() {
    cfg.put("log.conf.toml", ".DS_Store")
    old.put("log.conf.toml", ".DS_Store", "settings.json")
    migrate()
    // The existing log config keeps its name, and the one from the home arrives as
    // userhome_log.conf.toml.
    assertEquals(setOf("log.conf.toml", "userhome_log.conf.toml", ".DS_Store", "settings.json"), cfg.files())
    assertEquals("$cfg/log.conf.toml", cfg.resolve("log.conf.toml").readText())
    assertEquals("$old/log.conf.toml", cfg.resolve("userhome_log.conf.toml").readText())
    // With only .DS_Store left, the old folder is deleted.
    assertFalse(old.exists())
  }

  @Test
  fun `a config path that already has preferences gets nothing`() {
    // Any existing settings, keymap or theme json in the config path blocks the whole migration.
    for (existing in listOf("settings.json", "keymap/user.json", "themes/a.json")) {
      val c = createTempDirectory().apply { put(existing) }
      old.put("settings.json")
      started(DockPaths(c.toString(), home.toString())) { migratePreferencesFromUserHomeIfNeeded() }
      assertEquals(setOf(existing), c.files())
      assertEquals(setOf("settings.json"), old.files())
    }
    // A non-json file under themes does not count as existing preferences.
    cfg.put("themes/readme.txt")
    migrate()
    assertEquals(setOf("settings.json", "themes/readme.txt"), cfg.files())
  }

  @Test
  fun `a missing config path or user home fails before anything moves`() {
    old.put("settings.json")
    // Both checks run before any file is touched, as the unchanged folders below confirm.
    assertEquals("configPath should be set for the migration", assertFailsWith<IllegalArgumentException> { migrate(cfgPath = null) }.message)
    assertFailsWith<IllegalArgumentException> { migrate(homePath = null) }
    assertEquals(setOf("settings.json"), old.files())
    assertEquals(emptySet(), cfg.files())
  }
}
