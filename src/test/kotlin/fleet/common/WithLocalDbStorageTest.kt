package fleet.common

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.bundles.PluginVersion
import fleet.common.plugins.ShipPluginVersion
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.kernel.ShouldFailFast
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.SerializationException
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.io.path.createTempDirectory
import kotlin.io.path.createTempFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class WithLocalDbStorageTest {
  /**
   * A var, because some tests swap in a fresh storage or one that cannot be written.
   */
  private var ls = LocalStorage(createTempDirectory())
  private val k230 = LocalStorageKey("workspace", "2.3.0")

  /**
   * The plugin version is pinned to 2.3.7, so entries are stored under k230, i.e. "2.3.0".
   */
  private fun <T> run(ctx: CoroutineContext = EmptyCoroutineContext, body: suspend CoroutineScope.() -> T): T =
    started(ShipPluginVersion(PluginVersion(2, 3, 7)) + ctx) { withLocalDbStorage("workspace", workspaceDbStorageKey, ls, body) }

  private fun init(name: String, host: String) = run { change { initWorkspaceEntity(name, WorkspaceId("w"), HostId(host), "l") } }

  private fun restored() = run { currentWorkspace()?.let { it.name to it.workspaceHostId.id } }

  @Test
  fun `the workspace is persisted under major_minor_0 and restored before the body of the next run`() {
    init("n", "h1")
    assertEquals(listOf(k230), ls.keys())
    assertEquals("n" to "h1", restored())
    init("m", "h1")
    assertEquals("m" to "h1", restored())
    // A workspace stored for host h1 is refused on host h2, and the stored "m" is left as it was.
    val e = assertFailsWith<IllegalArgumentException> { init("x", "h2") }
    assertEquals("Cannot restore old workspace on the new host [h1 != h2]", e.message)
    assertEquals("m" to "h1", restored())
  }

  @Test
  fun `an entry under the legacy version 11 is still found`() {
    init("n", "h1")
    val snapshot = ls.read(k230)!!
    // The fresh storage holds only the entry under the legacy key "11", so the restore can only
    // have found it there.
    ls = LocalStorage(createTempDirectory()).apply { write(LocalStorageKey("workspace", "11"), snapshot) }
    assertEquals("n" to "h1", restored())
  }

  @Test
  fun `an unreadable entry gives an empty database unless the context fails fast`() {
    ls.write(k230, "{".encodeToByteArray())
    // With ShouldFailFast the parse error escapes; without it the body runs on an empty database,
    // so nothing is restored.
    assertFailsWith<SerializationException> { run(ShouldFailFast()) { } }
    assertNull(restored())
  }

  @Test
  fun `a failed write is logged and the body's value is returned`() {
    val logged = mutableListOf<LogRecord>()
    val logger = Logger.getLogger("fleet.common.WithLocalDbStorage")
    val handler = object : Handler() {
      override fun publish(r: LogRecord) { logged += r }
      override fun flush() {}
      override fun close() {}
    }
    logger.addHandler(handler)
    try {
      // A plain file as the storage root makes the write at the end of the run fail.
      ls = LocalStorage(createTempFile())
      assertEquals(42, run { change { initWorkspaceEntity("n", WorkspaceId("w"), HostId("h"), "l") }; 42 })
      // The failure is expected as a SEVERE record with its exception on this logger, with a
      // message ending in the storage name.
      assertTrue(logged.any { it.level == Level.SEVERE && it.thrown != null && it.message.endsWith("workspace") })
    } finally {
      logger.removeHandler(handler)
    }
  }
}
