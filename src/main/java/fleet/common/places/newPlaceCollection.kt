/*
 * Creates a place collection for a subject, with the given session as its current one and the
 * given user as its initiator.
 */
package fleet.common.places

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.FragileRhizomedbApi
import fleet.common.user.UserEntity

context(ChangeScope)
@OptIn(FragileRhizomedbApi::class)
internal fun newPlaceCollection(
  subject: String,
  fakeFirstSession: PlaceCollectionSessionEntity,
  userEntity: UserEntity
): PlaceCollectionEntity =
  PlaceCollectionEntity.new {
    it[PlaceCollectionEntity.subjectAttr] = subject
    // The subject is stored twice, so the starting value stays in initialSubjectAttr even if
    // subjectAttr is changed.
    it[PlaceCollectionEntity.initialSubjectAttr] = subject
    it[PlaceCollectionEntity.sessionAttr] = fakeFirstSession
    it.set(PlaceCollectionEntity.initiatorAttr, userEntity)
  }
