// Stand-in for the outside library fleet.multiplatform.shims: only the members this module calls.
package fleet.multiplatform.shims

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

typealias AtomicRef<T> = java.util.concurrent.atomic.AtomicReference<T>

val Dispatchers.multiplatformIO: CoroutineDispatcher get() = IO

suspend fun <T> runInterruptible(context: CoroutineContext = EmptyCoroutineContext, block: () -> T): T =
  kotlinx.coroutines.runInterruptible(context, block)
