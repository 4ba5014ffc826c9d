/*
 * Defines an AI feature switch kept as a local Boolean setting; isEnabled reads it from the local
 * settings file, falling back to a default worked out on each read.
 */
package fleet.common.ai

import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.settings.querySettingsInLocation
import fleet.util.EnumSet
import kotlinx.serialization.builtins.serializer

data class AiFeatureToggle(val key: String, val label: String, val defaultValue: () -> Boolean? = { null }) {
  // Built once, but its default is a Lazy whose value is recomputed on every access.
  val setting: SettingsKey<Boolean> by lazy {
    SettingsKey<Boolean>(
      key,
      defaultOrJBLicence(),
      Boolean.serializer(),
      false,
      locations = EnumSet.of(SettingsLocation.LOCAL)
    )
  }

  fun isEnabled(): Boolean = querySettingsInLocation(SettingsFileLocation.Local, setting)

  // Evaluated on every read: an explicit default wins, otherwise JetBrains licences are on unless debugging as a standard user.
  private fun defaultOrJBLicence() = object : Lazy<Boolean> {
    override val value: Boolean
      get() = defaultValue() ?: run {
        aiIsJetbrainsLicence() && !querySettingsInLocation(SettingsFileLocation.Local, AiFeatureCommon.Debug.standardUser)
      }

    // Always reports initialized, though nothing is ever cached.
    override fun isInitialized(): Boolean = true
  }
}
