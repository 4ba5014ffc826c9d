package fleet.common.document

import fleet.common.started
import fleet.kernel.change
import fleet.util.Causal
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import java.util.concurrent.CountDownLatch
import kotlin.test.*

class DocumentWorkerTest {
  private suspend fun worker() = change {
    val file = newTestDocument("x").second
    new(DocumentFileWorkerEntity) { it[DocumentFileWorkerEntity.DocumentFileAttr] = file }
  }

  @Test
  fun `a document worker serves its requests in turn, a failed one too`() = started {
    val w = worker()
    val file = w.documentFile
    val ch = Channel<Causal<DocumentRequest>>()
    val job = launch { runDocumentWorker(w, ch) }
    // The result is taken before sending, so the caller can await it.
    suspend fun send(r: DocumentRequest) = r.result.also { ch.send(Causal(r)) }
    val a = docAddress("b.txt")
    send(DocumentRequest.SetCanonicalAddress(a)).await()
    assertEquals(a, file[DocumentFileEntity.CanonicalAddressAttr])
    send(DocumentRequest.SetCanonicalAddress(null)).await()
    assertNull(file[DocumentFileEntity.CanonicalAddressAttr])
    change { file[DocumentFileEntity.LoadErrorAttr] = "unreadable" }
    send(DocumentRequest.ClearLoadError()).await()
    assertNull(file[DocumentFileEntity.LoadErrorAttr])

    change { delete(file) }
    // Once the file is deleted, requests fail, but the worker keeps serving.
    assertFails { send(DocumentRequest.ClearLoadError()).await() }
    assertFails { send(DocumentRequest.SetCanonicalAddress(a)).await() }
    assertTrue(job.isActive)
    // Closing the channel lets the worker return.
    ch.close()
    job.join()
  }

  @Test
  fun `a cancelled worker fails the request it is serving`() = started {
    val w = worker()
    val ch = Channel<Causal<DocumentRequest>>()
    val job = launch { runDocumentWorker(w, ch) }
    val locked = CompletableDeferred<Unit>()
    val release = CountDownLatch(1)
    // This change blocks its IO thread on the latch, so the worker's own change cannot finish and
    // the request stays in progress.
    val holder = launch(Dispatchers.IO) { change { locked.complete(Unit); release.await() } }
    try {
      locked.await()
      val r = DocumentRequest.ClearLoadError()
      ch.send(Causal(r))
      // A few yields let the worker take the request before it is cancelled.
      repeat(3) { yield() }
      job.cancel()
      assertEquals("Document worker has been cancelled", assertFails { r.result.await() }.message)
    } finally {
      // Always released, or the blocked IO thread would keep the test from ending.
      release.countDown()
    }
  }
}
