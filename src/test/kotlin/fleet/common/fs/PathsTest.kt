package fleet.common.fs

import com.jetbrains.rhizomedb.entity
import fleet.api.*
import fleet.api.topology.ApiFqn
import fleet.api.topology.ProviderId
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SharedSettingsFile
import fleet.common.settings.fleetPreferencesPathRoot
import fleet.common.started
import fleet.common.topology.Host
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.configsPathKey
import fleet.common.topology.impl.registerServiceProvider
import fleet.common.topology.servingHostKey
import fleet.dock.connectors.DockPaths
import fleet.kernel.change
import fleet.kernel.waitForNotNull
import fleet.rpc.core.InstanceId
import fleet.util.UID
import kotlin.test.*

class PathsTest {
  private fun addr(vararg p: String) = FileAddress(HostId("h"), ProtocolPath(p.asList()))

  @Test
  fun `a path under an excluded directory is excluded, but not a project's or the host's own settings file`() = started(DockPaths(null, "/h")) {
    // The name of the preferences directory.
    val dot = fleetPreferencesPathRoot()!!.name
    change { new(ExcludedDirectoryEntity) { it[ExcludedDirectoryEntity.fileAddressAttr] = addr("p") } }
    assertTrue(excluded(addr("p")))
    assertTrue(excluded(addr("p", "src", "a.kt")))
    assertFalse(excluded(addr("q", "a.kt")))
    val settings = addr("p", dot, "settings.json")
    // A settings file under an excluded directory is excluded until it is some project's settings
    // file.
    assertTrue(excluded(settings))
    change { new(SharedSettingsFile) { it[SharedSettingsFile.locationAttr] = SettingsFileLocation.Project(addr("p")) } }
    assertFalse(excluded(settings))
    // Only settings.json is exempt, not other files in that directory.
    assertTrue(excluded(addr("p", dot, "other.json")))
    change { new(ExcludedDirectoryEntity) { it[ExcludedDirectoryEntity.fileAddressAttr] = addr("home") } }
    change {
      // Host h serves configs from home/ann, so that directory's settings.json becomes exempt.
      registerServiceProvider(1, "host", ProviderId("host"), UID.random(), HostId("h"), this@started) {
        put(servingHostKey, HostId("h"))
        put(configsPathKey, addr("home", "ann", dot).path)
      }
    }
    // The host becomes visible only after registration takes effect, so the test waits for it.
    waitForNotNull { Host.lookup(HostId("h")) }
    assertFalse(excluded(addr("home", "ann", dot, "settings.json")))
    assertTrue(excluded(addr("home", "ann", dot, "keymap.json")))
    // Another user's settings under the excluded home stay excluded.
    assertTrue(excluded(addr("home", "bob", dot, "settings.json")))
  }

  @Test
  fun `a project root gives its apis when Ready or Configuring, else null`() = started {
    val apis = mapOf(ApiFqn("a.Api") to InstanceId("i"))
    val s = change {
      val p = registerServiceProvider(1, "p", ProviderId("p"), UID.random(), HostId("h"), this@started) {}
        .let { ServiceProviderEntity.endpointAttr.entity(it)!! }
      new(SharedProjectRootStatusEntity) {
        it[SharedProjectRootStatusEntity.RootAttr] = new(SharedProjectRootEntity) { r -> r[SharedProjectRootEntity.idAttr] = UID.random() }
        it[SharedProjectRootStatusEntity.ProviderAttr] = p
        it[SharedProjectRootStatusEntity.StatusAttr] = ProjectRootStatus.Ready(apis)
      }
    }
    assertEquals(apis, s.getReadyApis())
    change { s[SharedProjectRootStatusEntity.StatusAttr] = ProjectRootStatus.Configuring(apis) }
    // Configuring also gives the apis; Failed gives null.
    assertEquals(apis, s.getReadyApis())
    change { s[SharedProjectRootStatusEntity.StatusAttr] = ProjectRootStatus.Failed("no sdk") }
    assertNull(s.getReadyApis())
  }
}
