package fleet.common

import fleet.kernel.plugins.loadPlugins
import fleet.kernel.withKernel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Starts the module as the example does (a kernel, then the plugins ServiceLoader finds) and runs [body] in it. */
fun <T> started(context: CoroutineContext = EmptyCoroutineContext, body: suspend CoroutineScope.() -> T): T =
  runBlocking(context) {
    // A stuck test fails after 30 seconds instead of hanging the whole run.
    withTimeout(30_000) {
      withKernel {
        // Plugins are loaded before the body, so everything they contribute is already present
        // when it runs.
        loadPlugins()
        body()
      }
    }
  }
