// Stand-in for the outside library fleet.kernel.plugins: only the members this module calls.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.KernelElement
import com.jetbrains.rhizomedb.Tx
import com.jetbrains.rhizomedb.database
import com.jetbrains.rhizomedb.entity
import fleet.bundles.PluginName
import fleet.kernel.TransactorMiddleware
import fleet.kernel.change
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import java.util.ServiceLoader
import kotlin.coroutines.CoroutineContext

interface Plugin {
  val key: Key
  fun ContributionScope.load()

  data class Key(val name: String)
}

interface ContributionScope : ChangeScope {
  val coroutineScope: CoroutineScope
}

private class Contribution(val changeScope: ChangeScope, override val coroutineScope: CoroutineScope) :
  ContributionScope, ChangeScope by changeScope

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CLASS, AnnotationTarget.PROPERTY)
annotation class ContributionPoint

data class LoadedPluginEntity(override val eid: EID) : Entity {
  val pluginName: PluginName by pluginNameAttr

  companion object : EntityType<LoadedPluginEntity>(LoadedPluginEntity::class, ::LoadedPluginEntity) {
    val pluginNameAttr = requiredValue("pluginName", PluginName.serializer(), Indexing.UNIQUE)
  }
}

data class LayerSelector(val name: String)

data class PluginFromModule(val pluginJson: String, val module: Module)

data class LoadedPluginLayer(
  val modules: List<Module>,
  val moduleLayer: ModuleLayer?,
  val pluginMeta: List<PluginFromModule>,
  val selector: LayerSelector,
)

data class SelectorContext(val transactorMiddleware: TransactorMiddleware, val shipContext: CoroutineContext)

suspend fun loadPlugins(plugins: Iterable<Plugin> = ServiceLoader.load(Plugin::class.java)): List<LoadedPluginEntity> {
  val scope = database().scope ?: error("Plugins are loaded inside withKernel { }")
  return plugins.map { plugin -> change { load(plugin, scope) } }
}

private fun ChangeScope.load(plugin: Plugin, scope: CoroutineScope): LoadedPluginEntity {
  val name = PluginName(plugin.key.name)
  entity(LoadedPluginEntity.pluginNameAttr, name)?.let { return it }
  val loaded = new(LoadedPluginEntity) { it[LoadedPluginEntity.pluginNameAttr] = name }
  with(plugin) { Contribution(this@load, scope).load() }
  return loaded
}

private fun providers(module: Module): List<ServiceLoader.Provider<Plugin>> =
  (if (module.isNamed) ServiceLoader.load(module.layer ?: ModuleLayer.boot(), Plugin::class.java)
  else ServiceLoader.load(Plugin::class.java, module.classLoader))
    .stream().toList().filter { it.type().module == module }

/** The class names of the plugins that [module] provides. */
fun collectPlugins(module: Module, meta: Map<String, String>): List<String> = providers(module).map { it.type().name }

fun loadPluginLayer(
  changeScope: ChangeScope,
  loadedPlugin: LoadedPluginEntity,
  context: SelectorContext,
  job: Job,
  layer: LoadedPluginLayer,
  failFast: Boolean,
) {
  var tx = changeScope
  while (tx is Contribution) tx = tx.changeScope
  tx as Tx
  val scope = CoroutineScope(context.shipContext + SupervisorJob(job) + KernelElement(tx.database))
  for (meta in layer.pluginMeta) {
    val saved = tx.s
    try {
      val plugin = providers(meta.module).firstOrNull { it.type().name == meta.pluginJson }?.get()
                   ?: error("No plugin ${meta.pluginJson} in ${meta.module}")
      changeScope.load(plugin, scope)
    }
    catch (e: Exception) {
      if (failFast) throw e
      tx.s = saved
      KLoggers.logger(Plugin::class).error(e) { "Plugin ${meta.pluginJson} of ${loadedPlugin.eid} failed to load" }
    }
  }
}
