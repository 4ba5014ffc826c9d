package fleet.common.plugins

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.bundles.PluginCommand.Add
import fleet.bundles.PluginDescriptor
import fleet.bundles.PluginName
import fleet.bundles.PluginResolutionResult.Problem
import fleet.bundles.PluginVersion
import fleet.bundles.PluginsConfig
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.plugins.PluginRepositoryDescriptor.Marketplace
import fleet.common.settings.FileSettingsPropertyEntity
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SharedSettingsFile
import fleet.common.started
import fleet.kernel.change
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PluginSettingsTest {
  /**
   * Writes a "plugins.repositories" property into a new settings file at loc, listing one
   * Marketplace per host.
   */
  private fun ChangeScope.repositories(loc: SettingsFileLocation, vararg hosts: String) {
    val file = new(SharedSettingsFile) { it[SharedSettingsFile.locationAttr] = loc }
    new(FileSettingsPropertyEntity) {
      it[FileSettingsPropertyEntity.settingsFileAttr] = file
      it[FileSettingsPropertyEntity.keyAttr] = "plugins.repositories"
      it[FileSettingsPropertyEntity.valueAttr] =
        Json.encodeToJsonElement(ListSerializer(PluginRepositoryDescriptor.serializer()), hosts.map(::Marketplace))
    }
  }

  @Test
  fun `repositories come from every settings level and replace the marketplace`() = started {
    // With no settings, true gives a single default https marketplace and false gives none.
    val market = pluginsRepositories(true).single() as Marketplace
    assertTrue(market.host.startsWith("https://"))
    assertEquals(emptyList(), pluginsRepositories(false))
    val project = SettingsFileLocation.Project(FileAddress(HostId("h"), ProtocolPath.of("/p/settings.json", Os.LINUX)))
    change {
      repositories(project, "b")
      repositories(SettingsFileLocation.Local, "a")
      repositories(SettingsFileLocation.Host(HostId("h")), "h1", "h2")
    }
    // Order is Local, Host, Project regardless of creation order. Configured repositories replace
    // the default even when true is passed.
    val all = listOf("a", "h1", "h2", "b").map(::Marketplace)
    assertEquals(all, pluginsRepositories(true))
    assertEquals(all, pluginsRepositories(false))
  }

  @Test
  fun `loadOnly emits one config with an Add per name`() = started {
    val (a, b) = PluginName("a") to PluginName("b")
    // Duplicates are kept as separate Adds, and an empty list still emits one empty config.
    assertEquals(listOf(PluginsConfig(listOf(Add(a), Add(a), Add(b)))), loadOnly(listOf(a, a, b)).toList())
    assertEquals(listOf(PluginsConfig(emptyList())), loadOnly(emptyList()).toList())
  }

  @Test
  fun `diff lists changed plugins only`() {
    fun cfg(vararg p: Pair<String, Int>) = ResolvedPluginsConfig(p.map { PluginDescriptor(PluginName(it.first), PluginVersion(it.second, 0, 0)) })
    fun v(n: Int) = PluginVersion(n, 0, 0)
    val (x, y, z) = listOf("x", "y", "z").map(::PluginName)
    // With no previous config, every plugin appears as (null to version).
    assertEquals(mapOf(x to (null to v(1)), y to (null to v(2))), diff(null, cfg("x" to 1, "y" to 2)))
    // x moved from 1 to 2 and z was removed (1 to null). y is unchanged at 3 and so omitted.
    assertEquals(mapOf(x to (v(1) to v(2)), z to (v(1) to null)), diff(cfg("x" to 1, "z" to 1, "y" to 3), cfg("x" to 2, "y" to 3)))
    assertEquals(emptyMap(), diff(cfg("x" to 1), cfg("x" to 1)))
  }

  @Test
  fun `problems name their plugin and approve targets present themselves`() {
    val n = PluginName("n")
    // Every problem kind reports the plugin it concerns.
    assertEquals(listOf(n, n, n), listOf(Problem.Conflict(n, emptyList()), Problem.PluginNotFound(n), Problem.FetchIssue(n, "c")).map { it.name() })
    val cmds = listOf(Add(n))
    // Presentations embed the toString of the commands or config.
    assertEquals("Commands: $cmds", ApproveTarget.Commands(cmds).presentation())
    assertEquals("Config: ${PluginsConfig(cmds)}", ApproveTarget.Config(PluginsConfig(cmds)).presentation())
  }
}
