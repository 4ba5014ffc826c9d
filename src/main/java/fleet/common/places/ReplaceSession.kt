package fleet.common.places

import com.jetbrains.rhizomedb.ChangeScope
import java.util.LinkedHashSet

class ReplaceSession(
  val placeCollection: PlaceCollectionEntity,
  val newScope: PlacesFindScope,
) : Function1<ChangeScope, PlaceCollectionSessionEntity> {
  override fun invoke(p1: ChangeScope): PlaceCollectionSessionEntity {
    val newSession = p1.withDefaultPart(2) {
      new(PlaceCollectionSessionEntity) {
        it.set(PlaceCollectionSessionEntity.inflightAttr, 1)
        it.set(PlaceCollectionSessionEntity.finishedAttr, 0)
        it.set(PlaceCollectionSessionEntity.filtersAttr, LinkedHashSet())
        it.set(PlaceCollectionSessionEntity.targetsAttr, LinkedHashSet())
        it.set(PlaceCollectionSessionEntity.searchScopeAttr, newScope)
        it.set(PlaceCollectionSessionEntity.hasIndexingServiceAttr, false)
      }
    }

    // Read before sessionAttr is overwritten, or the old session cannot be found to delete.
    val oldSession = placeCollection.session

    p1.set(placeCollection, PlaceCollectionEntity.sessionAttr, newSession)
    // Deleted only after repointing, so the collection never references a removed session.
    p1.delete(oldSession)

    return newSession
  }

}
