// Stand-in for the outside library fleet.util.async: only the members this module calls.
package fleet.util.async

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException

inline fun <T> catching(body: () -> T): Result<T> =
  try {
    Result.success(body())
  } catch (ce: CancellationException) {
    throw ce
  } catch (t: Throwable) {
    Result.failure(t)
  }

fun <T> Flow<T>.chunked(maxSize: Int = 1000): Flow<List<T>> = flow {
  coroutineScope {
    val channel = this@chunked.buffer(maxSize).produceIn(this)
    for (first in channel) {
      val chunk = mutableListOf(first)
      while (chunk.size < maxSize) {
        val next = channel.tryReceive()
        if (!next.isSuccess) break
        chunk.add(next.getOrThrow())
      }
      emit(chunk)
    }
  }
}

class Resource<T>(val produce: suspend CoroutineScope.(consumer: suspend (T) -> Unit) -> Unit)

fun <T> resource(produce: suspend CoroutineScope.(consumer: suspend (T) -> Unit) -> Unit): Resource<T> = Resource(produce)

fun <T> Resource<T>.onContext(context: CoroutineContext): Resource<T> =
  resource { consumer -> withContext(context) { produce(consumer) } }

suspend fun <T, R> Resource<T>.use(body: suspend CoroutineScope.(T) -> R): R {
  var result: Result<R>? = null
  coroutineScope { produce { value -> result = Result.success(coroutineScope { body(value) }) } }
  return checkNotNull(result) { "the resource gave no value" }.getOrThrow()
}

suspend fun <T> withSupervisor(body: suspend CoroutineScope.(CoroutineScope) -> T): T = coroutineScope {
  val supervisor = CoroutineScope(coroutineContext + SupervisorJob(coroutineContext.job))
  try {
    supervisor.body(supervisor)
  } finally {
    supervisor.coroutineContext.job.cancel()
  }
}
