package fleet.common.ai

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import fleet.common.settings.FileSettingsPropertyEntity
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SharedSettingsFile
import fleet.common.started
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.loadPlugins
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class AiTest {
  private fun ChangeScope.local(key: String, v: Boolean) {
    // All properties hang off one Local settings file, which is reused if it exists.
    val file = entity(SharedSettingsFile.locationAttr, SettingsFileLocation.Local)
               ?: new(SharedSettingsFile) { it[SharedSettingsFile.locationAttr] = SettingsFileLocation.Local }
    new(FileSettingsPropertyEntity) {
      it[FileSettingsPropertyEntity.settingsFileAttr] = file
      it[FileSettingsPropertyEntity.keyAttr] = key
      it[FileSettingsPropertyEntity.valueAttr] = JsonPrimitive(v)
    }
  }

  @Test
  fun `the AI plugin's presence, login and licence drive the features`() = started {
    var loggedIn = false
    var licence = true
    // Nothing is present until a plugin with key "fleet.ai" loads.
    assertFalse(aiPresent())
    assertEquals(false to false, aiIsLoggedIn() to aiIsJetbrainsLicence())
    assertFalse(aiProjectTemplateAvailable())
    // The lambdas read the variables on every call, so changing them later changes the answers
    // without reloading.
    loadPlugins(listOf(object : Plugin {
      override val key = Plugin.Key("fleet.ai")
      override fun ContributionScope.load() = aiLoggedInStatus({ loggedIn }, { licence })
    }))
    assertTrue(aiPresent())
    assertEquals(false to true, aiIsLoggedIn() to aiIsJetbrainsLicence())
    assertTrue(aiProjectTemplateAvailable())
    // Docker smart mode needs a login as well as a licence.
    assertFalse(aiSmartModeInDockerAvailable())
    loggedIn = true
    assertTrue(aiSmartModeInDockerAvailable())
    licence = false
    assertFalse(aiIsJetbrainsLicence())
    // Without the licence both the project template and Docker smart mode are off.
    assertEquals(false to false, aiProjectTemplateAvailable() to aiSmartModeInDockerAvailable())
    // This local setting turns Docker smart mode back on without the licence, but a login is still
    // needed.
    change { local("ai.project.docker.suggest.enabled", true) }
    assertTrue(aiSmartModeInDockerAvailable())
    loggedIn = false
    assertFalse(aiSmartModeInDockerAvailable())
  }

  @Test
  fun `toggles follow settings, then the default, then the licence unless debugging as a standard user`() = started {
    // aiLoggedInStatus is called straight inside a change here, with no plugin.
    change { aiLoggedInStatus({ true }, { true }) }
    assertTrue(AiFeatureCommon.Project.template.isEnabled())
    // Without a setting the toggle takes its default, here false.
    assertFalse(AiFeatureToggle("k", "l") { false }.isEnabled())
    assertNotEquals("AIR", AiFeatureCommon.aiName)
    change {
      // Debugging as a standard user turns the template off even though it is on by default.
      local("ai.debug.standard.user", true)
      // This setting makes aiName "AIR".
      local("air.ai.enabled", true)
      // A setting under the toggle's key overrides its false default.
      local("k", true)
    }
    assertFalse(AiFeatureCommon.Project.template.isEnabled())
    assertTrue(AiFeatureToggle("k", "l") { false }.isEnabled())
    assertEquals("AIR", AiFeatureCommon.aiName)
  }

  @Test
  fun `project nodes`() {
    val dir = AiProjectNode("src", "/p/src", mutableListOf(AiProjectNode("a.kt", "/p/src/a.kt"), AiProjectNode("Dockerfile", "/p/Dockerfile")))
    assertEquals(listOf(false, true, true, true, false), listOf(dir.isFile, dir.children[0].isFile, dir.children[1].isFile,
      AiProjectNode(aiProjectGeneratedHiddenFile, "/p/h").isFile, AiProjectNode(".x", "/p/.x").isFile))
    // Equality goes by path and children's paths, not by names.
    assertEquals(dir, AiProjectNode("other", "/p/src", mutableListOf(AiProjectNode("b", "/p/src/a.kt"), AiProjectNode("c", "/p/Dockerfile"))))
    assertNotEquals(dir, AiProjectNode("src", "/p/src"))
    val copy = dir.children[0].deepCopy(name = "renamed")
    assertTrue(copy.isFile)
    // The copy keeps isFile through a JSON round trip.
    val back = Json.decodeFromString(AiProjectNode.serializer(), Json.encodeToString(AiProjectNode.serializer(), copy))
    assertEquals(listOf("renamed", true), listOf(back.name, back.isFile))
    assertEquals(copy, back)
    assertEquals(dir, Json.decodeFromString(AiProjectNode.serializer(), Json.encodeToString(AiProjectNode.serializer(), dir)))
  }
}
