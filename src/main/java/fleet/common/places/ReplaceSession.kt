/*
 * Swaps a place collection's session for a fresh one in one change. It creates the new session,
 * points the collection at it, deletes the old one and returns the new session.
 */
package fleet.common.places

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.SharedPart
import java.util.LinkedHashSet

class ReplaceSession(
  val placeCollection: PlaceCollectionEntity,
  val newScope: PlacesFindScope,
) : Function1<ChangeScope, PlaceCollectionSessionEntity> {
  override fun invoke(changeScope: ChangeScope): PlaceCollectionSessionEntity {
    val newSession = changeScope.withDefaultPart(SharedPart) {
      new(PlaceCollectionSessionEntity) {
        // A new session starts with inflight 1, finished 0 and empty filter and target sets.
        it.set(PlaceCollectionSessionEntity.inflightAttr, 1)
        it.set(PlaceCollectionSessionEntity.finishedAttr, 0)
        it.set(PlaceCollectionSessionEntity.filtersAttr, LinkedHashSet())
        it.set(PlaceCollectionSessionEntity.targetsAttr, LinkedHashSet())
        it.set(PlaceCollectionSessionEntity.searchScopeAttr, newScope)
        it.set(PlaceCollectionSessionEntity.hasIndexingServiceAttr, false)
      }
    }

    // Read before the set below, because afterwards sessionAttr points at the new session.
    val oldSession = placeCollection.session

    changeScope.set(placeCollection, PlaceCollectionEntity.sessionAttr, newSession)
    changeScope.delete(oldSession)

    return newSession
  }

}
