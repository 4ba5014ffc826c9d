/*
 * Extension builders that create payload entities inside a change scope. One stores a single
 * exception event in the required attribute. The other fills the overflow payload's component-name
 * and log-message attributes.
 */
package fleet.common.notifications

import com.jetbrains.rhizomedb.ChangeScope
import fleet.util.ExceptionEvent

fun ChangeScope.SharedExceptionNotificationPayload(event: ExceptionEvent): SharedExceptionNotificationPayload =
  new(SharedExceptionNotificationPayload) {
    it[SharedExceptionNotificationPayload.EventAttr] = event
  }

/**
 * Either argument may be null, and each is assigned to its attribute unchanged.
 */
fun ChangeScope.SharedExceptionsOverflowNotificationPayload(componentName: String?, logMessage: String?): SharedExceptionsOverflowNotificationPayload =
  new(SharedExceptionsOverflowNotificationPayload) {
    it[SharedExceptionsOverflowNotificationPayload.ComponentNameAttr] = componentName
    it[SharedExceptionsOverflowNotificationPayload.LogMessageAttr] = logMessage
  }
