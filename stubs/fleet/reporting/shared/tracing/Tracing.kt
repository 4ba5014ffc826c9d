// Stand-in for the outside library fleet.reporting.shared.tracing: only the members this module calls.
package fleet.reporting.shared.tracing

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import java.util.logging.Level
import java.util.logging.Logger

class SpanInfo(val name: String) {
  val attributes = LinkedHashMap<String, String>()
  fun set(key: String, value: String) { attributes[key] = value }
}

@PublishedApi
internal val tracer: Logger = Logger.getLogger("fleet.reporting.shared.tracing")

inline fun <T> span(name: String, info: SpanInfo.() -> Unit = {}, body: () -> T): T {
  val span = SpanInfo(name).apply(info)
  val start = System.nanoTime()
  try {
    return body()
  } finally {
    tracer.log(Level.FINEST) { "span ${span.name} ${span.attributes} took ${(System.nanoTime() - start) / 1000} us" }
  }
}

suspend fun <T> spannedScope(name: String, info: SpanInfo.() -> Unit = {}, body: suspend CoroutineScope.() -> T): T =
  span(name, info) { withContext(CoroutineName(name), body) }
