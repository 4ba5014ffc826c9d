/*
 * Builds a placeholder session that counts one in-flight and none finished, has empty filter and
 * target sets and no indexing service, and can serve as a collection's first session.
 */
package fleet.common.places

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.FragileRhizomedbApi

context(ChangeScope)
@OptIn(FragileRhizomedbApi::class)
internal fun newFakeFirstSession(initialPlacesSearchScope: PlacesFindScope): PlaceCollectionSessionEntity =
  PlaceCollectionSessionEntity.new {
    it[PlaceCollectionSessionEntity.inflightAttr] = 1
    it[PlaceCollectionSessionEntity.finishedAttr] = 0
    // Insertion-ordered sets, so later additions keep the order in which they were added.
    it[PlaceCollectionSessionEntity.filtersAttr] = LinkedHashSet()
    it[PlaceCollectionSessionEntity.targetsAttr] = LinkedHashSet()
    it[PlaceCollectionSessionEntity.searchScopeAttr] = initialPlacesSearchScope
    it[PlaceCollectionSessionEntity.hasIndexingServiceAttr] = false
  }
