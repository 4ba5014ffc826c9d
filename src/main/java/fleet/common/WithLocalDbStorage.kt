/*
 * Runs a body with a database storage whose snapshot is restored from, and persisted to, local
 * JSON storage under a key versioned by the current plugin's major and minor version. A failed
 * restore yields an empty snapshot unless the coroutine context asks to fail fast, and a failed
 * persist is only logged.
 */
package fleet.common

import com.jetbrains.rhizomedb.dbJson
import fleet.api.WorkspaceId
import fleet.bundles.PluginVersion
import fleet.common.plugins.currentShipPluginVersion
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.connectors.localStorage.JsonKey
import fleet.dock.connectors.localStorage.backwardCompatible
import fleet.dock.connectors.localStorage.getJson
import fleet.dock.connectors.localStorage.putJson
import fleet.kernel.DurableSnapshotWithPartitions
import fleet.kernel.StorageKey
import fleet.kernel.shouldFailFast
import fleet.kernel.withStorage
import fleet.reporting.shared.tracing.spannedScope
import fleet.util.async.catching
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope

internal object WithLocalDbStorage {
  val logger = KLoggers.logger(WithLocalDbStorage::class)
}

suspend fun <T> withLocalDbStorage(key: String, storageKey: StorageKey, localStorage: LocalStorage, body: suspend CoroutineScope.() -> T): T = spannedScope("withLocalDbStorage") {
  // the legacy "11" version is ordered as 1.0.0
  val oldKey = JsonKey(LocalStorageKey(key, "11"), DurableSnapshotWithPartitions.serializer(), compareBy<LocalStorageKey> {
    // Versions compare as plugin versions, so a stored "11" entry sorts below any real version
    // such as 2.3.0.
    if (it.version == "11") PluginVersion.fromString("1.0.0") else PluginVersion.fromString(it.version)
  }, dbJson)

  val currentPluginVersion = currentShipPluginVersion()
  // The patch part is dropped: plugin 2.3.7 stores under "2.3.0", so patch releases share one
  // snapshot.
  val jsonKey = oldKey.backwardCompatible(LocalStorageKey(key, "${currentPluginVersion.major}.${currentPluginVersion.minor}.0"))

  // The body runs inside this storage scope, which requires a WorkspaceId partition, and its
  // result is returned.
  withStorage(
    id = storageKey,
    syncTimeoutMillis = 1000,
    restore = {
      val json = localStorage.getJson(jsonKey)
      json.onFailure { if (coroutineContext.shouldFailFast) throw it }
      json.getOrNull() ?: DurableSnapshotWithPartitions.empty
    },
    persist = { snapshot ->
      catching {
        localStorage.putJson(jsonKey, snapshot)
      }.onFailure {
        // Only the bare key is logged, not its versioned form.
        WithLocalDbStorage.logger.error(it) { "couldn't serialize snapshot to $key" }
      }
    },
    mandatoryPartitions = setOf(WorkspaceId::class),
    body = body
  )
}
