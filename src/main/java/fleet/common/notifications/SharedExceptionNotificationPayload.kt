/*
 * Defines an entity payload that holds one exception event. The companion registers the required
 * "event" attribute, and the payload reads the stored event through that attribute to build a
 * failure description.
 */
package fleet.common.notifications

import fleet.kernel.DurableEntityType
import fleet.util.ExceptionEvent

data class SharedExceptionNotificationPayload(override val eid: Int) : SharedNotificationPayload {
  companion object : DurableEntityType<SharedExceptionNotificationPayload>(
    SharedExceptionNotificationPayload::class,
    ::SharedExceptionNotificationPayload, arrayOf()) {
    internal val EventAttr = requiredValue("event", ExceptionEvent.serializer())
  }

  val event: ExceptionEvent by EventAttr

  /**
   * Joins the event's readable component name and log message, each wrapped in brackets, into one
   * line.
   */
  override fun detailsForTestFailure(): String =
    "SharedExceptionEntity Source: [${event.readableComponentName}] Message: [${event.logMessage}]"
}
