/*
 * Gives a display string for an approval target, computes per-plugin version changes between two
 * resolved plugin configs, and gets the plugin name behind a resolution problem.
 */
package fleet.common.plugins

import fleet.bundles.PluginDescriptor
import fleet.bundles.PluginName
import fleet.bundles.PluginResolutionResult
import fleet.bundles.PluginVersion
import fleet.bundles.ResolvedPluginsConfig

fun ApproveTarget.presentation(): String {
  return when (this) {
    is ApproveTarget.Commands -> "Commands: $commands"
    is ApproveTarget.Config -> "Config: $config"
  }
}

fun diff(lhs: ResolvedPluginsConfig?, rhs: ResolvedPluginsConfig): Map<PluginName, Pair<PluginVersion?, PluginVersion?>> {
  // A null lhs counts as empty, so every plugin in rhs shows up as added.
  val oldBundles = lhs?.bundlesToLoad.orEmpty()
  val newBundles = rhs.bundlesToLoad
  val oldBundleNames = oldBundles.map { it.name }.toSet()
  // This joins the old and new names so that removed plugins are kept too.
  val newBundleNames = oldBundleNames + newBundles.toSet().map { it.name }
  val oldBundleVersions = oldBundles.associate { it.name to it.version }
  // If a name appears twice in a list, associate keeps the last version.
  val newBundleVersions = newBundles.associate { it.name to it.version }
  // Unchanged pairs are dropped. For example, old a@1 and new a@2, b@1 give a to (1, 2) and b to
  // (null, 1), and a removed plugin maps to (version, null).
  return newBundleNames.associateWith { name -> Pair(oldBundleVersions[name], newBundleVersions[name]) }
    .filter { (_, versionPair) -> versionPair.first != versionPair.second }
}

fun PluginResolutionResult.Problem.name(): PluginName {
  return when (this) {
    is PluginResolutionResult.Problem.Conflict -> pluginName
    is PluginResolutionResult.Problem.PluginNotFound -> name
    is PluginResolutionResult.Problem.FetchIssue -> pluginName
  }
}
