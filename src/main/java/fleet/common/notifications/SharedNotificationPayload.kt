package fleet.common.notifications

import com.jetbrains.rhizomedb.Entity

/**
 * Helper interface for shared notification payloads.
 * Adds optional [detailsForTestFailure].
 */
interface SharedNotificationPayload : Entity {
  /**
   * Details of the payload for a test failure; null by default.
   */
  fun detailsForTestFailure(): String? = null
}
