package fleet.common.settings

import fleet.api.FileAddress
import fleet.api.HostId
import kotlinx.serialization.Serializable

/**
 * Declaration order sets the order of querySettingsHierarchy results, so reordering these entries
 * reorders that list.
 */
enum class SettingsLocation { LOCAL, HOST, PROJECT }

@Serializable
sealed class SettingsFileLocation {
  /**
   * Groups concrete locations, such as a particular host, into one level for the hierarchy query.
   */
  abstract val level: SettingsLocation

  @Serializable
  data object Local : SettingsFileLocation() {
    override val level get() = SettingsLocation.LOCAL
  }

  @Serializable
  data class Host(val hostId: HostId) : SettingsFileLocation() {
    override val level get() = SettingsLocation.HOST
  }

  @Serializable
  data class Project(val fileAddress: FileAddress) : SettingsFileLocation() {
    override val level get() = SettingsLocation.PROJECT
  }
}
