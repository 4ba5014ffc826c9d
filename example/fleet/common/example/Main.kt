package fleet.common.example

import com.jetbrains.rhizomedb.getRequired
import fleet.common.CommonPlugin
import fleet.common.topology.ContractIndexEntry
import fleet.kernel.plugins.loadPlugins
import fleet.kernel.withKernel
import kotlinx.coroutines.runBlocking

/** The host's part: start the kernel, load the plugins that ServiceLoader finds, show what they set going, stop. */
fun main() = runBlocking {
  withKernel {
    val loaded = loadPlugins()
    println("loaded plugins: ${loaded.map { it.pluginName.name }}")
    println("entity types registered by CommonPlugin: ${CommonPlugin.entityTypes.size}")
    // Names each contract by the simple name of the class that encloses its contract's class. A
    // top-level class has no enclosing class, so this line would throw.
    val contracts = ContractIndexEntry.all().map { it.getRequired(ContractIndexEntry.contractAttr).javaClass.enclosingClass.simpleName }
    println("indexed contracts: $contracts")
  }
}
