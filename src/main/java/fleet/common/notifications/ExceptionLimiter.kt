/*
 * Passes exception events on to the wrapped reporter until a shared counter reaches the limit,
 * then calls the overflow callback once and drops all later events.
 */
package fleet.common.notifications

import fleet.multiplatform.shims.AtomicRef
import fleet.util.ExceptionEvent
import fleet.util.incrementAndGet

internal class ExceptionLimiter(
  val maxReported: Int,
  val reportExceptionOverflow: suspend (Int, ExceptionEvent) -> Unit,
  val reporter: ExceptionReporter,
) : ExceptionReporter {

  private val count = AtomicRef(0)

  override suspend fun report(event: ExceptionEvent) {
    val count = count.incrementAndGet()
    when {
      count < maxReported -> reporter.report(event)

      // With maxReported 20, events 1–19 go to the reporter, the 20th goes only to the overflow
      // callback, and events from the 21st on are dropped.
      count == maxReported -> reportExceptionOverflow(maxReported, event)
    }
  }
}
