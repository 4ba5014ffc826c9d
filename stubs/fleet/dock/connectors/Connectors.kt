// Stand-in for the outside library fleet.dock.connectors: only the members this module calls.
package fleet.dock.connectors

import fleet.dock.api.ShipLayerSelector
import fleet.dock.api.ShipState
import fleet.kernel.plugins.LayerSelector
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** The app-config folder and the user home of the running app, carried in the coroutine context. */
class DockPaths(val appConfigPath: String?, val userHomePath: String?) : AbstractCoroutineContextElement(DockPaths) {
  companion object Key : CoroutineContext.Key<DockPaths>
}

fun getAppConfigPath(ctx: CoroutineContext): String? = ctx[DockPaths]?.appConfigPath
fun getUserHomePath(ctx: CoroutineContext): String? = ctx[DockPaths]?.userHomePath

@get:JvmName("appConfigPathOf")
val CoroutineContext.appConfigPath: String? get() = getAppConfigPath(this)
@get:JvmName("userHomePathOf")
val CoroutineContext.userHomePath: String? get() = getUserHomePath(this)

@Serializable
data class ShipRoot(val name: String, val path: String)

private fun <T> ShipState.list(field: String, s: kotlinx.serialization.KSerializer<T>): List<T> =
  data[field]?.let { Json.decodeFromJsonElement(ListSerializer(s), it) }.orEmpty()

val ShipState.roots: List<ShipRoot> get() = list("roots", ShipRoot.serializer())
val ShipState.openFiles: List<String> get() = list("openFiles", String.serializer())
val ShipState.scratchNames: List<String> get() = list("scratchNames", String.serializer())
val ShipState.os: String? get() = (data["os"] as? JsonPrimitive)?.contentOrNull

fun ShipLayerSelector.toLayerSelector(): LayerSelector = LayerSelector(name)
