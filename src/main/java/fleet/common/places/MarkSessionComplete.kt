/*
 * Sets a session's complete flag inside a change, skipping the session if it has already been
 * deleted.
 */
package fleet.common.places

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists

class MarkSessionComplete(private val session: PlaceCollectionSessionEntity) : Function1<ChangeScope, Unit> {
    override fun invoke(changeScope: ChangeScope) {
        if (session.exists()) {
            session.complete = true
        }
    }

}
