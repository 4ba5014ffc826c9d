package fleet.common.document

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.FileAddress
import fleet.kernel.change
import fleet.util.Causal
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.consumeAsFlow

/**
 * Lazy, so the logger is created on first use.
 */
internal val logger by lazy { KLoggers.logger(DocumentEntity::class) }

/**
 * The worker that serves the requests for one document file.
 */
data class DocumentFileWorkerEntity(override val eid: EID) : Entity {
  val documentFile: DocumentFileEntity by DocumentFileAttr

  companion object : EntityType<DocumentFileWorkerEntity>(DocumentFileWorkerEntity::class, ::DocumentFileWorkerEntity) {
    /**
     * Allows one worker per file. Deleting the file deletes its worker.
     */
    val DocumentFileAttr = requiredRef<DocumentFileEntity>("documentFile", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
  }
}

sealed class DocumentRequest {
  /**
   * Each request owns its result, so the sender can await that request alone.
   */
  val result: CompletableDeferred<Unit> = CompletableDeferred()

  class SetCanonicalAddress(val canonicalAddress: FileAddress?) : DocumentRequest()
  class ClearLoadError : DocumentRequest()
}

suspend fun processDocumentRequest(request: Causal<DocumentRequest>, worker: DocumentFileWorkerEntity) {
  // when over a sealed class must be exhaustive, so a new request type must be handled here.
  when (val r = request.value) {
    is DocumentRequest.SetCanonicalAddress -> change(SetCanonicalAddressChange(worker, r.canonicalAddress))
    is DocumentRequest.ClearLoadError -> change(ClearLoadErrorChange(worker))
  }
}

/**
 * Serves the requests one at a time until the channel is closed or the caller is cancelled.
 */
suspend fun runDocumentWorker(worker: DocumentFileWorkerEntity, requests: ReceiveChannel<Causal<DocumentRequest>>) =
  requests.consumeAsFlow().collect(ConsumeWorkerChannelCollector(worker))
