/*
 * Runs each causal document request taken from the worker's flow, logs any failure, and completes
 * the request's result with the outcome, whether success or failure, so that callers waiting on it
 * resume.
 */
package fleet.common.document

import fleet.util.Causal
import fleet.util.async.catching
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.CancellationException

internal class ConsumeWorkerChannelCollector(val worker: DocumentFileWorkerEntity) : FlowCollector<Causal<DocumentRequest>> {
  override suspend fun emit(value: Causal<DocumentRequest>) {
    try {
      val result = value.value.result
      val completionResult = catching {
        processDocumentRequest(value, worker)
      }
      completionResult.onFailure {
        logger.warn(it) {
          "Failed to execute document request ${value.value}"
        }
      }
      result.completeWith(completionResult)
    }
    catch (ce: CancellationException) {
      // If cancellation escapes, the result is first failed with a wrapping error and the
      // cancellation is then rethrown, so waiters are not left pending.
      value.value.result.completeExceptionally(RuntimeException("Document worker has been cancelled", ce))
      throw ce
    }
  }
}
