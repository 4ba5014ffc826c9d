// Stand-in for the outside library fleet.bundles: only the members this module calls.
package fleet.bundles

import kotlinx.serialization.Serializable

@Serializable
data class PluginName(val name: String) {
  override fun toString(): String = name
}

@Serializable
data class PluginVersion(val major: Int, val minor: Int, val patch: Int) : Comparable<PluginVersion> {
  override fun compareTo(other: PluginVersion): Int = compareValuesBy(this, other, { it.major }, { it.minor }, { it.patch })
  override fun toString(): String = "$major.$minor.$patch"

  companion object {
    fun fromString(s: String): PluginVersion {
      val parts = s.trim().split('.').map { p -> p.takeWhile(Char::isDigit).toIntOrNull() ?: throw IllegalArgumentException("Bad plugin version '$s'") }
      require(parts.size in 1..3) { "Bad plugin version '$s'" }
      return PluginVersion(parts[0], parts.getOrElse(1) { 0 }, parts.getOrElse(2) { 0 })
    }
  }
}

@Serializable
sealed class PluginCommand {
  @Serializable
  data class Add(val name: PluginName) : PluginCommand()
  @Serializable
  data class Remove(val name: PluginName) : PluginCommand()
}

@Serializable
data class PluginsConfig(val commands: List<PluginCommand>)

@Serializable
data class PluginDescriptor(val name: PluginName, val version: PluginVersion)

data class ResolvedPluginsConfig(val bundlesToLoad: Collection<PluginDescriptor>)

sealed class PluginResolutionResult {
  data class Resolved(val config: ResolvedPluginsConfig) : PluginResolutionResult()
  data class Failed(val problems: List<Problem>) : PluginResolutionResult()

  sealed class Problem {
    data class Conflict(val pluginName: PluginName, val versions: List<PluginVersion>) : Problem()
    data class PluginNotFound(val name: PluginName) : Problem()
    data class FetchIssue(val pluginName: PluginName, val cause: String) : Problem()
  }
}
