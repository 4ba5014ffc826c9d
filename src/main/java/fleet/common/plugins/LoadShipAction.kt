package fleet.common.plugins

import com.jetbrains.rhizomedb.ChangeScope
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipLayerSelector
import fleet.dock.connectors.toLayerSelector
import fleet.kernel.TransactorMiddleware
import fleet.kernel.plugins.LoadedPluginEntity
import fleet.kernel.plugins.LoadedPluginLayer
import fleet.kernel.plugins.PluginFromModule
import fleet.kernel.plugins.SelectorContext
import fleet.kernel.plugins.collectPlugins
import fleet.kernel.plugins.loadPluginLayer
import fleet.reporting.shared.tracing.span
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

/**
 * Action responsible for loading plugins for a concrete ShipLayer triplet (Bundle, ShipLayerSelector, LoadedPluginEntity).
 *
 * @param shipBundle ShipBundle that owns selector slot.
 * @param selector ShipLayerSelector that describes which layer of the bundle is the source of plugins.
 * @param shipContext [CoroutineContext] of the ship.
 * @param scope [ChangeScope] that is manipulated
 * @param loadedPlugin a [LoadedPluginEntity] that is a destination for modules.
 * @param shipJob [Job] that corresponds to the ship.
 * @param failFast fail-fast flag passed on to [loadPluginLayer].
 */
internal class LoadShipAction(
  private val shipBundle: ShipBundle,
  private val selector: ShipLayerSelector,
  private val shipContext: CoroutineContext,
  private val scope: ChangeScope,
  private val loadedPlugin: LoadedPluginEntity,
  private val shipJob: Job,
  private val failFast: Boolean,
) : () -> Unit {
  override fun invoke() {
    // Nothing to load when the bundle has no layer for this selector
    val layer = shipBundle.layers[selector] ?: return

    // Only plugin collection runs inside this tracing span; the loading below is not timed under
    // it.
    val sortedPluginMeta = span("collect Plugin service providers") {
      // Keeps the layer's module order, then the order collectPlugins returns within each module,
      // and pairs every entry with the module it came from. A layer with no modules gives an empty
      // list, and loading still proceeds.
      layer.modules
        .flatMap { module ->
          collectPlugins(module, shipBundle.meta)
            .map { pluginJson ->
              PluginFromModule(pluginJson, module)
            }
        }
    }
    val context = SelectorContext(
      transactorMiddleware = TransactorMiddleware.Identity,
      shipContext = shipContext,
    )
    // The same layer.modules feeds both modules and pluginMeta, so every meta entry points at a
    // module of this layer.
    loadPluginLayer(
      scope,
      loadedPlugin,
      context,
      shipJob,
      LoadedPluginLayer(
        modules = layer.modules,
        moduleLayer = layer.moduleLayer,
        pluginMeta = sortedPluginMeta,
        selector = selector.toLayerSelector(),
      ),
      failFast,
    )
  }
}
