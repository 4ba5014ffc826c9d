// Stand-in for the outside library fleet.api: only the members this module calls.
package fleet.api

import andel.operation.CapturedOperation
import andel.operation.Op
import fleet.api.document.DocumentFileId
import fleet.api.topology.ApiFqn
import fleet.api.topology.ApiKey
import fleet.rpc.RemoteApi
import fleet.rpc.core.InstanceId
import fleet.util.UID
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

interface WorkspaceRootApi : RemoteApi<Unit> {
  companion object : ApiKey<WorkspaceRootApi>(WorkspaceRootApi::class, Unit.serializer())
}

/** Which services serve a document, and the project roots it belongs to. */
@Serializable
data class DocumentStatus(val uid: UID, val apis: Map<ApiFqn, InstanceId>, val projects: List<UID>)

@Serializable
sealed class ProjectRootStatus {
  @Serializable
  data class Configuring(val apis: Map<ApiFqn, InstanceId>) : ProjectRootStatus()
  @Serializable
  data class Ready(val apis: Map<ApiFqn, InstanceId>) : ProjectRootStatus()
  @Serializable
  data class Failed(val message: String) : ProjectRootStatus()
}

interface Location {
  val document: DocumentFileId?
}

data class LocationInFile(val file: FileAddress, val offset: Int, override val document: DocumentFileId? = null) : Location {
  /** This location at [at], its offset moved over [op]: past inserts before it, to the start of a deletion around it. */
  fun rebase(op: CapturedOperation?, at: FileAddress): Location {
    var newOffset = offset
    var pos = 0
    for (o in op?.operation?.ops.orEmpty()) {
      if (pos > offset) break
      when (o) {
        is Op.Retain -> pos += o.count
        is Op.Insert -> newOffset += o.text.length
        is Op.Delete -> newOffset -= minOf(o.text.length, offset - pos).also { pos += o.text.length }
      }
    }
    return copy(file = at, offset = newOffset)
  }
}

data class ExtractFailure(val archive: String, val reason: String) {
  override fun toString(): String = "Cannot extract $archive: $reason"
}
