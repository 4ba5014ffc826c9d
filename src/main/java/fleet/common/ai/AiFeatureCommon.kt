/*
 * Declares the AI-related settings keys and feature toggles, and reads the "air" flag from local
 * settings. The `airEnabled` getter queries the Local settings file through the `air` key, and
 * `aiName` picks a display name from that result.
 */
package fleet.common.ai

import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.settings.querySettingsInLocation
import fleet.util.EnumSet
import kotlinx.serialization.builtins.serializer

data object AiFeatureCommon {
  object Keys {
    val air = "air.ai.enabled"
    val feedbackLink = "ai.chat.feedback.link"
  }

  /**
   * Limited to the LOCAL settings location, which matches the Local settings file that
   * `airEnabled` queries.
   */
  val air = SettingsKey(Keys.air, false, Boolean.serializer(), false,
                        locations = EnumSet.of(SettingsLocation.LOCAL))

  /**
   * The getter calls `querySettingsInLocation` on each access instead of storing a value.
   */
  val airEnabled: Boolean
    get() = querySettingsInLocation(SettingsFileLocation.Local, air)

  /**
   * Example: when `airEnabled` is true this returns "AIR"; otherwise it returns "Fleet".
   */
  val aiName
    get() = if (airEnabled) "AIR" else "Fleet"


  object Project {
    val template = AiFeatureToggle(key = "ai.project.template.enabled",
                                   label = "Global: Create project with AI")

    val dockerSuggest = AiFeatureToggle(key = "ai.project.docker.suggest.enabled",
                                        label = "Smart mode: Suggest to open workspace in docker container using AI agent to analyse project dependencies")
  }

  object Debug {
    /**
     * Like `air`, this is a Boolean key limited to the LOCAL location.
     */
    val standardUser = SettingsKey("ai.debug.standard.user", false, Boolean.serializer(), false,
                                   locations = EnumSet.of(SettingsLocation.LOCAL))
  }
}
