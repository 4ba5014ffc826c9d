package fleet.common.notifications

import fleet.common.started
import fleet.kernel.change
import fleet.util.ExceptionEvent
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ExceptionReportingTest {
  /**
   * 25 events, more than the default limit of 20, so the overflow path is reached.
   */
  private val events = (1..25).map { ExceptionEvent("c$it", "m$it") }

  @Test
  fun `a limited reporter shares two exceptions, then one overflow, then nothing`() = started {
    val shared = object : ExceptionReporter {
      override suspend fun report(event: ExceptionEvent) { change { SharedExceptionNotificationPayload(event) } }
    }
    // With limit 3, events 1 and 2 are forwarded and event 3 goes to the overflow callback once.
    // Events 4 and 5 are dropped.
    val limited = shared.exceptionsLimit(3) { _, e -> change { SharedExceptionsOverflowNotificationPayload(e.readableComponentName, e.logMessage) } }
    events.take(5).forEach { limited.report(it) }
    assertEquals(listOf("SharedExceptionEntity Source: [c1] Message: [m1]", "SharedExceptionEntity Source: [c2] Message: [m2]"),
      SharedExceptionNotificationPayload.all().map { it.detailsForTestFailure() })
    val o = SharedExceptionsOverflowNotificationPayload.all().single()
    assertEquals("c3" to "m3", o.componentName to o.logMessage)
    // Overflow payloads carry no test-failure details.
    assertNull(o.detailsForTestFailure())
    // An overflow payload accepts a null component name.
    val n = change { SharedExceptionsOverflowNotificationPayload(null, "m") }
    assertEquals(null to "m", n.componentName to n.logMessage)
  }

  @Test
  fun `the default limit forwards 19 and passes the limit to the overflow`() = runBlocking {
    val got = mutableListOf<ExceptionEvent>()
    val overflow = mutableListOf<Pair<Int, ExceptionEvent>>()
    val limited = object : ExceptionReporter {
      override suspend fun report(event: ExceptionEvent) { got += event }
    }.exceptionsLimit { n, e -> overflow += n to e }
    events.forEach { limited.report(it) }
    // The default limit is 20. Events 1 to 19 are forwarded, and the 20th reaches the overflow
    // with n = 20. Events 21 to 25 are dropped.
    assertEquals(events.take(19), got)
    assertEquals(listOf(20 to events[19]), overflow)
  }
}
