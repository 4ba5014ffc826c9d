/*
 * Models a durable entity with an optional component name and log message, read through properties
 * that delegate to attributes declared in its companion.
 */
package fleet.common.notifications

import com.jetbrains.rhizomedb.EID
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

/**
 * Shared notification payload with an optional component name and log message.
 */
data class SharedExceptionsOverflowNotificationPayload(override val eid: EID) : SharedNotificationPayload {
  /**
   * The companion passes the class and its EID-taking constructor to DurableEntityType.
   */
  companion object : DurableEntityType<SharedExceptionsOverflowNotificationPayload>(SharedExceptionsOverflowNotificationPayload::class, ::SharedExceptionsOverflowNotificationPayload) {
    /**
     * Both attributes are optional String values, which is why the properties below are nullable.
     */
    internal val ComponentNameAttr = optionalValue("componentName", String.serializer())
    internal val LogMessageAttr = optionalValue("logMessage", String.serializer())
  }

  val componentName: String? by ComponentNameAttr

  val logMessage: String? by LogMessageAttr
}
