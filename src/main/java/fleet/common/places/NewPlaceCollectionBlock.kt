/*
 * Creates a place collection entity inside a change scope, recording its subject, session and
 * initiating user.
 */
package fleet.common.places

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.user.UserEntity

class NewPlaceCollectionBlock(
  private val subject: String,
  private val session: PlaceCollectionSessionEntity,
  private val userEntity: UserEntity?,
): (ChangeScope) -> PlaceCollectionEntity {
  override fun invoke(changeScope: ChangeScope): PlaceCollectionEntity =
    changeScope.new(PlaceCollectionEntity) {
      it.set(PlaceCollectionEntity.subjectAttr, subject)
      // Subject and initial subject start out equal, both taken from the same constructor
      // argument.
      it.set(PlaceCollectionEntity.initialSubjectAttr, subject)
      it.set(PlaceCollectionEntity.sessionAttr, session)
      it.set(PlaceCollectionEntity.initiatorAttr, userEntity)
    }
}
