package fleet.common.plugins

import fleet.bundles.PluginVersion
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * The plugin bundle version of the running ship, put into its coroutine context by the host.
 */
class ShipPluginVersion(val version: PluginVersion) : AbstractCoroutineContextElement(ShipPluginVersion) {
  /**
   * This Key companion is what lets coroutineContext[ShipPluginVersion] look the element up.
   */
  companion object Key : CoroutineContext.Key<ShipPluginVersion>
}

/**
 * Throws IllegalArgumentException when the host has not put the element into the context.
 */
suspend fun currentShipPluginVersion(): PluginVersion =
  requireNotNull(coroutineContext[ShipPluginVersion]) { "ShipPluginVersion should be set in the coroutine context" }.version
