// Stand-in for the outside library fleet.api.workspace.document: only the members this module calls.
package fleet.api.workspace.document

import fleet.api.FileAddress
import fleet.api.topology.ApiKey
import fleet.rpc.RemoteApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

interface DocumentApi : RemoteApi<Unit> {
  companion object : ApiKey<DocumentApi>(DocumentApi::class, Unit.serializer())
}

/** A media type such as "text/x-kotlin". */
@Serializable
@JvmInline
value class MediaType(val name: String) {
  override fun toString(): String = name
}

interface UndoApi {
  /** What an undoable file operation did to one file. */
  @Serializable
  sealed class FileModificationResult {
    abstract val file: FileAddress

    @Serializable
    data class Created(override val file: FileAddress) : FileModificationResult()
    @Serializable
    data class Deleted(override val file: FileAddress) : FileModificationResult()
    @Serializable
    data class Moved(override val file: FileAddress, val to: FileAddress) : FileModificationResult()
  }
}
