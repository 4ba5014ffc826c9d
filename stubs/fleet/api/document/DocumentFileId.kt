// Stand-in for the outside library fleet.api.document: only the members this module calls.
package fleet.api.document

import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable
data class DocumentFileId(val uid: UID)
