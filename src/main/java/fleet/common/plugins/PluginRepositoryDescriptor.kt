package fleet.common.plugins

import kotlinx.serialization.Serializable

@Serializable
sealed class PluginRepositoryDescriptor {
  @Serializable
  data class Marketplace(val host: String) : PluginRepositoryDescriptor()
}
