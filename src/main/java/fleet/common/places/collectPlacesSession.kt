/*
 * Runs one search session for a place collection: it records a new session, watches indexing
 * status in a separate coroutine, collects found places into that session in chunks, and then
 * updates the session record.
 */
package fleet.common.places

import fleet.kernel.change
import fleet.util.async.chunked
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch

internal suspend fun <Filter : AnyPlaceFilter, FoundEntity : PlaceEntity> collectPlacesSession(
  placesFlowFactory: (PlacesFindScope) -> PlacesAndIndexingStatus,
  coroutineScope: CoroutineScope,
  placeCollection: PlaceCollectionEntity,
  placeFactory: PlaceFactory<Filter, FoundEntity>,
  scope: PlacesFindScope,
) {
  val newSession = change { createPlaceCollectionSession(placeCollection, scope) }
  val (placesFlow, indexingStatusFlow) = placesFlowFactory(scope)
  // Launched in the given scope so that indexing status is tracked while this function is still
  // collecting places below.
  coroutineScope.launch {
    placeCollectionJob(indexingStatusFlow, newSession)
  }
  placesFlow
    .take(10_000)
    .chunked()
    .flatMapConcat(::placeChunkTransform)
    .collect(placeCollector(newSession, placeFactory))
  // Reached only after the places flow completes or stops at the 10,000-item cap.
  change {
    updatePlaceCollectionSession(newSession)
  }
}
