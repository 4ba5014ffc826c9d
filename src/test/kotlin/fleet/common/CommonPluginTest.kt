package fleet.common

import fleet.bundles.PluginName
import fleet.common.backend.ExternalLibraryEntity
import fleet.common.topology.Filesystem
import fleet.common.topology.Host
import fleet.common.topology.all
import fleet.kernel.change
import fleet.kernel.plugins.LoadedPluginEntity
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CommonPluginTest {
  @Test
  fun `the start loads CommonPlugin, which registers the entity types and indexes the contracts`() = started {
    assertEquals(listOf(PluginName("fleet.common")), LoadedPluginEntity.all().map { it.pluginName })
    // all() throws for an unindexed contract, so an empty set shows that the plugin indexed it and
    // that no provider conforms.
    assertEquals(emptySet(), Filesystem.all())
    assertEquals(emptySet(), Host.all())
    // A new entity appears in all() at once.
    assertTrue(change { new(ExternalLibraryEntity) }.let { ExternalLibraryEntity.all() == setOf(it) })
  }
}
