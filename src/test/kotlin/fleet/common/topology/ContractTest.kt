package fleet.common.topology

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.FsApi
import fleet.api.FsInfo
import fleet.api.HostId
import fleet.api.LocalFsApi
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.WatchApi
import fleet.api.unwrap
import fleet.common.started
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.loadPlugins
import fleet.kernel.waitForNotNull
import fleet.kernel.rete.asValuesFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonPrimitive
import kotlin.io.path.createTempDirectory
import kotlin.test.*

private class AnyProvider(override val provider: ServiceProviderEntity) : Provider()
/**
 * Indexed only by the plugin that the last test loads, so until then its all() throws.
 */
private object Anything : Contract<AnyProvider>(::AnyProvider)

class ContractTest {
  // One shared WatchApi object, so a test can check with assertSame that a Filesystem hands back
  // the very object it registered.
  private val watch = object : WatchApi {}

  // Registers FsApi and, unless withWatch is false, WatchApi. A null host leaves servingHostKey
  // unset, so each way of not conforming can be built from here.
  private fun ChangeScope.fs(scope: CoroutineScope, host: HostId?, withWatch: Boolean = true, api: LocalFsApi = LocalFsApi(scope)) =
    provider(scope) {
      register(FsApi.descriptor.remoteApiDescriptor, api, api.info(), FsInfo.serializer())
      if (withWatch) register(WatchApi.descriptor.remoteApiDescriptor, watch, Unit, Unit.serializer())
      host?.let { put(servingHostKey, it) }
    }

  @Test
  fun `a provider with FsApi, WatchApi and a serving host is indexed as the Filesystem of its host`() = started {
    val h = HostId("h")
    val api = LocalFsApi(this)
    change { fs(this@started, h, api = api) }
    val fs = waitForNotNull { Filesystem.lookup(h) }
    assertEquals(h, fs.hostId)
    assertEquals(api.info().os, fs.os)
    assertEquals(api.info().roots, fs.roots)
    assertEquals(setOf(fs), Filesystem.all())
    assertSame(fs, Filesystem.query(h).asValuesFlow().first())
    assertSame(watch, fs.watch)
    val dir = createTempDirectory()
    // This goes through the registered LocalFsApi to the real disk, so a fresh temp directory must
    // report isDirectory.
    assertTrue(fs.fileAttributes(ProtocolPath.of(dir.toString(), Os.local())).unwrap().isDirectory)
    assertNull(Filesystem.lookup(HostId("other")))
  }

  @Test
  fun `providers missing an api or a key do not conform, a bad meta does not stop the indexer`() = started {
    val h = HostId("h")
    // The first provider's meta maps servingHostKey to the number 5, which cannot decode as a
    // HostId. The indexer must still go on to index the others.
    val (bad, noWatch, noHost, ok) = change {
      listOf(
        provider(this@started) {}.also { it[ServiceProviderEntity.metaAttr] = mapOf(servingHostKey.key to JsonPrimitive(5)) },
        fs(this@started, h, withWatch = false), fs(this@started, null), fs(this@started, h),
      )
    }
    // Mismatch holds the missing apis first and the missing meta keys second.
    assertEquals(ConformResult.Mismatch(setOf(WatchApi), emptySet()), tryConform(noWatch, Filesystem))
    assertEquals(ConformResult.Mismatch(emptySet(), setOf(servingHostKey)), tryConform(noHost, Filesystem))
    assertFails { tryConform(bad, Filesystem) }
    val fs = waitForNotNull { Filesystem.lookup(h) }
    assertEquals(ok, fs.provider)
    assertEquals(setOf(fs), Filesystem.all())
    assertNull(noWatch.conform(Filesystem))
    val a = ok.conform(Filesystem)!!
    // Each conform call builds a fresh object, distinct from the indexed one, yet it carries the
    // same host.
    assertNotSame(a, ok.conform(Filesystem))
    assertNotSame(a, fs)
    assertEquals(h, a.hostId)
    change { delete(ok) }
    assertEquals(emptySet(), Filesystem.all())
  }

  @Test
  fun `two filesystems of one host make lookup fail`(): Unit = started {
    val h = HostId("h")
    change { fs(this@started, h); fs(this@started, h) }
    // Wait until both are indexed, because lookup can succeed while only one is seen.
    waitForNotNull { Filesystem.all().takeIf { it.size == 2 } }
    assertFailsWith<IllegalArgumentException> { Filesystem.lookup(h) }
  }

  @Test
  fun `a contract nobody indexed throws, once indexed it matches the providers already there`() = started {
    val p = change { provider(this@started) {} }
    val e = assertFailsWith<IllegalStateException> { Anything.all() }
    // The exact text is checked, so changing the message breaks this test.
    assertEquals("Contract $Anything is not indexed, register it with [indexContract]", e.message)
    loadPlugins(listOf(object : Plugin {
      override val key = Plugin.Key("t")
      override fun ContributionScope.load() = indexContract(Anything)
    }))
    // Indexing must also match providers that existed before the contract was registered.
    assertEquals(p, waitForNotNull { Anything.all().singleOrNull() }.provider)
  }
}
