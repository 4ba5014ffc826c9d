package fleet.common.notifications

import fleet.util.ExceptionEvent

/**
 * Implementations may suspend; wrapping one with exceptionsLimit shares a single counter across
 * all callers of the returned reporter.
 */
interface ExceptionReporter {
  suspend fun report(event: ExceptionEvent)
}

/**
 * @param maxReported max count of reported exceptions
 * @param reportExceptionOverflow must not throw exceptions
 * */
fun ExceptionReporter.exceptionsLimit(
  maxReported: Int = 20,
  reportExceptionOverflow: suspend (Int, ExceptionEvent) -> Unit,
): ExceptionReporter = ExceptionLimiter(
  maxReported = maxReported,
  reportExceptionOverflow = reportExceptionOverflow,
  reporter = this,
)
