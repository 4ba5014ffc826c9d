/*
 * Launches three coroutines in the caller's scope, each running a collector that feeds the same
 * place collection: one from places, one from targets, one from the indexing-service flag.
 */
package fleet.common.places

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class CollectPlacesLauncher(
  private val places: Flow<OnePlace>,
  private val placeCollection: PlaceCollectionEntity,
  private val placeFactory: PlaceFactory<*, *>.(String) -> Place?,
  private val targets: Flow<Place>,
  private val hasIndexingService: CompletableDeferred<Boolean>,
): suspend (CoroutineScope) -> Job {
  override suspend fun invoke(scope: CoroutineScope): Job {
    scope.launch {
      PlaceCollector(places, placeCollection, placeFactory)()
    }
    scope.launch {
      TargetCollector(targets, placeCollection)()
    }
    // Only this job is returned; the other two are its siblings in the scope, so cancelling it
    // leaves them running.
    return scope.launch {
      IndexingCollector(hasIndexingService, placeCollection)()
    }
  }
}
