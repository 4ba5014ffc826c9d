package fleet.common.plugins

import fleet.bundles.PluginName
import fleet.common.CommonPlugin
import fleet.common.topology.Filesystem
import fleet.common.topology.Host
import fleet.common.topology.all
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipLayerSelector
import fleet.kernel.change
import fleet.kernel.plugins.LoadedPluginEntity
import fleet.kernel.withKernel
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.coroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals

class LoadShipActionTest {
  @Test
  fun `a ship layer loads the plugins of its modules, a missing layer nothing`() = runBlocking {
    withKernel {
      val sel = ShipLayerSelector("frontend")
      // The layer lists the module of String and the module of CommonPlugin. Only the latter
      // yields a loaded plugin, per the check below.
      val bundle = ShipBundle(mapOf(sel to ShipBundle.Layer(listOf(String::class.java.module, CommonPlugin::class.java.module), null)), emptyMap())
      val ship = Job()
      val ctx = coroutineContext
      val host = change { new(LoadedPluginEntity) { it[LoadedPluginEntity.pluginNameAttr] = PluginName("ship") } }
      // A selector absent from the bundle loads nothing; only the host entity remains.
      change { LoadShipAction(bundle, ShipLayerSelector("other"), ctx, this, host, ship, true)() }
      assertEquals(setOf(host), LoadedPluginEntity.all())
      change { LoadShipAction(bundle, sel, ctx, this, host, ship, true)() }
      assertEquals(listOf("ship", "fleet.common"), LoadedPluginEntity.all().map { it.pluginName.name })
      // Loading the layer's plugins creates no Filesystem or Host entities.
      assertEquals(emptySet(), Filesystem.all())
      assertEquals(emptySet(), Host.all())
      ship.cancel()
    }
  }
}
