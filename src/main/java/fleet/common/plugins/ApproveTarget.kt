package fleet.common.plugins

import fleet.bundles.PluginCommand
import fleet.bundles.PluginsConfig

/**
 * An approval covers either an explicit list of commands or a whole plugins config.
 */
sealed class ApproveTarget {
  data class Commands(val commands: List<PluginCommand>) : ApproveTarget()
  data class Config(val config: PluginsConfig) : ApproveTarget()
}
