/*
 * Declares settings keys for plugins to install, plugin repositories and a code-canvas toggle and
 * URL, plus two helpers. pluginsRepositories reads the repository key through the settings
 * hierarchy and adds a marketplace fallback; loadOnly turns a fixed list of plugin names into a
 * plugins config.
 */
package fleet.common.plugins

import fleet.bundles.PluginCommand
import fleet.bundles.PluginName
import fleet.bundles.PluginsConfig
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.settings.querySettingsHierarchy
import fleet.util.EnumSet

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Used only as the host of the fallback marketplace repository in pluginsRepositories.
 */
private const val DEFAULT_HOST = "https://plugins.jetbrains.com"

/**
 * The positional false is supportContexts, as named in the keys below; the key can be read from
 * local, host and project locations and defaults to an empty list.
 */
val PluginsToInstallKey: SettingsKey<List<PluginCommand>> = SettingsKey("plugins",
                                                                        emptyList(),
                                                                        ListSerializer(PluginCommand.serializer()),
                                                                        false, locations = EnumSet.of(SettingsLocation.LOCAL,
                                                                                                        SettingsLocation.HOST,
                                                                                                        SettingsLocation.PROJECT))

/**
 * Read by pluginsRepositories, which falls back to the marketplace only when no location yields an
 * entry.
 */
val PluginsRepositoriesKey: SettingsKey<List<PluginRepositoryDescriptor>> = SettingsKey("plugins.repositories",
                                                                                        emptyList(),
                                                                                        ListSerializer(PluginRepositoryDescriptor.serializer()),
                                                                                        false, locations = EnumSet.of(SettingsLocation.LOCAL,
                                                                                                                        SettingsLocation.HOST,
                                                                                                                        SettingsLocation.PROJECT))

/**
 * Unlike the plugin keys, both code-canvas keys are limited to the local location.
 */
val CodeCanvasEnabledKey: SettingsKey<Boolean> = SettingsKey(
  key = "codeCanvas.enabled",
  defaultValue = false,
  kSerializer = Boolean.serializer(),
  supportContexts = false,
  locations = EnumSet.of(SettingsLocation.LOCAL),
)

val CodeCanvasUrlKey: SettingsKey<String> = SettingsKey(
  key = "codeCanvas.url",
  defaultValue = "",
  kSerializer = String.serializer(),
  supportContexts = false,
  locations = EnumSet.of(SettingsLocation.LOCAL),
)

fun pluginsRepositories(provideMarketplaceRepository: Boolean): List<PluginRepositoryDescriptor> {
  // flatten concatenates the nested lists returned by the hierarchy query into one list.
  val pluginsFromSettings = querySettingsHierarchy(PluginsRepositoriesKey).flatten()
  // Nothing configured and flag true gives one marketplace descriptor; nothing configured and flag
  // false gives an empty list; any configured entry is returned as is, whatever the flag.
  return if (pluginsFromSettings.isEmpty() && provideMarketplaceRepository) {
    listOf(PluginRepositoryDescriptor.Marketplace(DEFAULT_HOST))
  }
  else {
    pluginsFromSettings
  }
}

fun loadOnly(pluginNames: List<PluginName>): Flow<PluginsConfig> {
  // Each name becomes an Add command in the same order, and flowOf emits the single config once
  // and then completes.
  val presets = pluginNames.map { PluginCommand.Add(it) }
  return flowOf(PluginsConfig(presets))
}
