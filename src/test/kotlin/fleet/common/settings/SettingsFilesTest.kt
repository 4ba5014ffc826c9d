package fleet.common.settings

import andel.operation.EditLog
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.FsInfo
import fleet.api.HostId
import fleet.api.IOError
import fleet.api.LocalFsApi
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.WatchApi
import fleet.common.document.DocumentEntity
import fleet.common.document.EditLogEntity
import fleet.common.started
import fleet.common.topology.ApiRegistration
import fleet.common.topology.Filesystem
import fleet.common.topology.configsPathKey
import fleet.common.topology.impl.registerServiceProvider
import fleet.common.topology.servingHostKey
import fleet.api.topology.ProviderId
import fleet.dock.connectors.DockPaths
import fleet.kernel.change
import fleet.kernel.waitForNotNull
import fleet.util.EnumSet
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonPrimitive
import java.nio.file.Path
import kotlin.io.path.createFile
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SettingsFilesTest {
  private val h = HostId("h")
  private val dir = createTempDirectory()

  private fun Path.protocol() = ProtocolPath.of(toString(), Os.local())

  /**
   * Registers a provider serving host h; the body adds APIs or properties to it.
   */
  private suspend fun CoroutineScope.provider(body: ApiRegistration.() -> Unit) = change {
    registerServiceProvider(2, "p", ProviderId(UID.random().toString()), UID.random(), h, this@provider) {
      put(servingHostKey, h)
      body()
    }
  }

  /**
   * Brings up a local filesystem for h, and wrap lets a test intercept FsApi calls. Returns only
   * once the Filesystem for h is visible, so callers can use it immediately.
   */
  private suspend fun CoroutineScope.filesystem(wrap: (FsApi) -> FsApi = { it }) {
    provider {
      val fs = LocalFsApi(this@filesystem)
      register(FsApi.descriptor.remoteApiDescriptor, wrap(fs), fs.info(), FsInfo.serializer())
      register(WatchApi.descriptor.remoteApiDescriptor, object : WatchApi {}, Unit, Unit.serializer())
    }
    waitForNotNull { Filesystem.lookup(h) }
  }

  @Test
  fun `a document gets one shared settings file`() = started {
    val doc = change {
      val log = new(EditLogEntity) { it[EditLogEntity.EditLogAttr] = EditLog() }
      new(DocumentEntity) { it[DocumentEntity.editLogAttr] = log; it[DocumentEntity.TextAttr] = "" }
    }
    // The same location and document give the same file.
    val f = change { getOrCreateSharedSettingsFile(SettingsFileLocation.Local, doc) }
    assertEquals(f, change { getOrCreateSharedSettingsFile(SettingsFileLocation.Local, doc) })
    assertEquals(doc, f.document)
    // A different location for the same document updates that file's location instead of creating
    // another, leaving one relation.
    assertEquals(f, change { getOrCreateSharedSettingsFile(SettingsFileLocation.Host(h), doc) })
    assertEquals(SettingsFileLocation.Host(h), f.location)
    assertEquals(1, DocumentSettingsFileRelation.all().size)
  }

  @Test
  fun `settings files are created through the host's Filesystem`() = started {
    val addr = FileAddress(h, dir.resolve("c/settings.json").protocol())
    // Without a Filesystem for h, the address is still returned but nothing is written to disk.
    assertEquals(addr, getOrCreateSettingsFile(addr))
    assertFalse(dir.resolve("c").exists())
    filesystem()
    // Once the filesystem is up, the missing directory and file are created. Calling again on an
    // existing file returns the same address.
    assertEquals(addr, getOrCreateSettingsFile(addr))
    assertTrue(dir.resolve("c/settings.json").isRegularFile())
    assertEquals(addr, getOrCreateSettingsFile(addr))
  }

  @Test
  fun `a file that appears before createFile counts as created`() = started {
    // fileAttributes always answers NotFound, so createFile runs against a file already on disk.
    // That failure must count as success.
    filesystem { object : FsApi by it { override suspend fun fileAttributes(path: ProtocolPath) = RpcResult.failure(IOError.NotFound("")) } }
    val addr = FileAddress(h, dir.resolve("s.json").createFile().protocol())
    assertEquals(addr, getOrCreateSettingsFile(addr))
  }

  @Test
  fun `the host settings file waits for the host's configs path`() = started {
    // Starts at once and suspends before either the filesystem or the configs path exists.
    val file = async(start = CoroutineStart.UNDISPATCHED) { getOrCreateHostSettingsFile(h) }
    filesystem()
    // A filesystem alone is not enough; the call still waits for configsPathKey.
    assertFalse(file.isCompleted)
    provider { put(configsPathKey, dir.resolve("cfg").protocol()) }
    // The file is settings.json directly under the configs path, and it is created on disk.
    assertEquals(FileAddress(h, dir.resolve("cfg/settings.json").protocol()), file.await())
    assertTrue(dir.resolve("cfg/settings.json").isRegularFile())
  }

  @Test
  fun `the preferences root is the app config path, else the user home's dot-folder, else null`() {
    // The app config path wins over home. With only home, the root is a dot-folder directly inside
    // it, and with neither the result is null.
    fun root(cfg: String?, home: String?) = started(DockPaths(cfg, home)) { fleetPreferencesPathRoot() }
    assertEquals(dir.protocol(), root(dir.toString(), "/home"))
    val inHome = root(null, dir.toString())!!
    assertEquals(dir.protocol(), inHome.parent())
    assertTrue(inHome.name.startsWith("."))
    assertNull(root(null, null))
  }

  @Test
  fun `queries give what the settings files hold, else the default`() = started {
    // The key may be stored in LOCAL and PROJECT only.
    val k = SettingsKey("k", 1, Int.serializer(), false, locations = EnumSet.of(SettingsLocation.LOCAL, SettingsLocation.PROJECT))
    val project = SettingsFileLocation.Project(FileAddress(h, dir.protocol()))
    // With nothing stored, the key's own default 1 is returned.
    assertEquals(1, querySettingsInLocation(SettingsFileLocation.Local, k))
    // The hierarchy lists stored values only, so it is empty rather than holding the default.
    assertEquals(emptyList(), querySettingsHierarchy(k))
    change {
      for ((loc, v) in listOf(project to 9, SettingsFileLocation.Host(h) to 8, SettingsFileLocation.Local to 7)) {
        val f = new(SharedSettingsFile) { it[SharedSettingsFile.locationAttr] = loc }
        new(FileSettingsPropertyEntity) {
          it[FileSettingsPropertyEntity.settingsFileAttr] = f
          it[FileSettingsPropertyEntity.keyAttr] = "k"
          it[FileSettingsPropertyEntity.valueAttr] = JsonPrimitive(v)
        }
      }
    }
    assertEquals(7, querySettingsInLocation(SettingsFileLocation.Local, k))
    // A project at another address does not see the value stored for dir and falls back to the
    // default.
    assertEquals(1, querySettingsInLocation(SettingsFileLocation.Project(FileAddress(h, dir.resolve("x").protocol())), k))
    // Local comes before Project. The Host value 8 is absent, and HOST is not among the key's
    // locations.
    assertEquals(listOf(7, 9), querySettingsHierarchy(k))
    // Values stored under another key name are not returned.
    assertEquals(emptyList(), querySettingsHierarchy(k.copy(key = "j")))
  }
}
