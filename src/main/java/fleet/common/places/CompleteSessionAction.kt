package fleet.common.places

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists

class CompleteSessionAction(private val placeCollection: PlaceCollectionEntity): (ChangeScope) -> Unit{
  override fun invoke(changeScope: ChangeScope) {
      // Only mark the session complete while both the collection and its session still exist
      if (placeCollection.exists() && placeCollection.session.exists()) {
        val session = placeCollection.session
        // This action only ever sets the flag to true; it never clears completion.
        session.complete = true
      }
  }
}
