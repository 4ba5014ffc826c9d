// Stand-in for the outside library fleet.dock.connectors.localStorage: only the members this module calls.
package fleet.dock.connectors.localStorage

import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** A JSON entry; with [searchOlder], a missing entry is read from the newest older version of the same key. */
data class JsonKey<T>(
  val key: LocalStorageKey,
  val serializer: KSerializer<T>,
  val comparator: Comparator<LocalStorageKey>,
  val json: Json,
  val searchOlder: Boolean = false,
)

fun <T> JsonKey<T>.backwardCompatible(key: LocalStorageKey): JsonKey<T> = copy(key = key, searchOlder = true)

fun <T> LocalStorage.getJson(key: JsonKey<T>): Result<T?> = runCatching {
  val found = key.key.takeIf { read(it) != null }
    ?: if (!key.searchOlder) null
    else keys().filter { it.key == key.key.key && key.comparator.compare(it, key.key) < 0 }.maxWithOrNull(key.comparator)
  found?.let { read(it) }?.let { key.json.decodeFromString(key.serializer, it.decodeToString()) }
}

suspend fun <T> LocalStorage.putJson(key: JsonKey<T>, value: T) {
  val text = key.json.encodeToString(key.serializer, value)
  withContext(Dispatchers.IO) { write(key.key, text.encodeToByteArray()) }
}
