package fleet.common.services

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.partition
import fleet.api.*
import fleet.api.topology.ApiFqn
import fleet.api.topology.ProviderId
import fleet.api.topology.fqn
import fleet.api.workspace.document.DocumentApi
import fleet.api.workspace.document.MediaType
import fleet.common.document.DocumentCodeProfileEntity
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.newTestDocument
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.started
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.cachedService
import fleet.common.topology.impl.registerServiceProvider
import fleet.common.topology.serviceById
import fleet.kernel.change
import fleet.kernel.deprecatedUid
import fleet.rpc.core.InstanceId
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.builtins.serializer
import kotlin.test.*

class DocumentServicesTest {
  // Registers a provider hosting one DocumentApi instance, records its InstanceId in ids, and
  // returns the provider's endpoint entity.
  private fun ChangeScope.provider(scope: CoroutineScope, ids: MutableList<InstanceId>) =
    registerServiceProvider(5, "p", ProviderId("p"), UID.random(), HostId("h"), scope) {
      ids += register(DocumentApi.descriptor.remoteApiDescriptor, object : DocumentApi {}, Unit, Unit.serializer())
    }.let { ServiceProviderEntity.endpointAttr.entity(it)!! }

  // Attaches a media type to a document through a code profile entity.
  private fun ChangeScope.profile(doc: DocumentEntity, mt: MediaType) = new(DocumentCodeProfileEntity) {
    it[DocumentCodeProfileEntity.DocumentAttr] = doc
    it[DocumentCodeProfileEntity.mediaTypeAttr] = mt
  }

  @Test
  fun `a document status names the services of a document`() = started {
    val ids = mutableListOf<InstanceId>()
    val root = UID.random()
    val (doc, p, editor) = change {
      val doc = newTestDocument("x").first
      val p = provider(this@started, ids)
      val r = new(SharedProjectRootEntity) { it[SharedProjectRootEntity.idAttr] = root }
      // Only root ids backed by a SharedProjectRootEntity are linked; the random second id is
      // dropped, per the next line.
      updateOrCreateDocumentStatus(DocumentStatus(doc.uid, mapOf(DocumentApi.fqn to ids[0]), listOf(root, UID.random())), p)
      assertEquals(setOf(r), DocumentServiceInfoEntity.all().single()[DocumentServiceInfoEntity.sharedProjectRootEntitiesAttr])
      Triple(doc, p, new(EditorEntity) { it[EditorEntity.DocumentAttr] = doc })
    }
    val info = DocumentServiceInfoEntity.all().single()
    // The record is keyed by document uid and provider uid, and lives in the provider's partition.
    assertEquals(doc.uid to p.deprecatedUid(), info[DocumentServiceInfoEntity.keyAttr])
    assertEquals(partition(p.eid), partition(info.eid))
    val s = cachedService(DocumentApi, serviceById(ids[0])!!)
    // The editor resolves through its document to the cached DocumentApi service.
    assertEquals(setOf(s), documentServices(DocumentApi, editor))
    assertEquals(s, singleDocumentService(DocumentApi, editor))
  }

  @Test
  fun `the next status updates the same record, and unknown documents and gone services are skipped`() = started {
    val ids = mutableListOf<InstanceId>()
    val (doc, p) = change { newTestDocument("x").first to provider(this@started, ids) }
    suspend fun status(uid: UID, apis: Map<ApiFqn, InstanceId>) = change { updateOrCreateDocumentStatus(DocumentStatus(uid, apis, emptyList()), p) }
    // A status naming only WatchApi yields no DocumentApi service.
    status(doc.uid, mapOf(WatchApi.fqn to ids[0]))
    status(UID.random(), mapOf(DocumentApi.fqn to ids[0]))
    assertEquals(emptySet(), documentServices(DocumentApi, doc))
    val gone = mapOf(DocumentApi.fqn to InstanceId("gone"))
    // The same document and provider update the existing record's apis instead of adding a second
    // one.
    status(doc.uid, gone)
    assertEquals(gone, DocumentServiceInfoEntity.all().single().apis)
    // An instance id that matches no service yields null rather than throwing.
    assertNull(singleDocumentService(DocumentApi, doc))
  }

  @Test
  fun `documentStatusUpdates emits a status for each document of a listed media type`() = started {
    val kt = MediaType("text/x-kotlin")
    val apis = mapOf(DocumentApi.fqn to InstanceId("i"))
    val (a, b) = change {
      val (a, c) = newTestDocument("a").first to newTestDocument("c").first
      profile(c, MediaType("text/plain"))
      profile(a, kt)
      a to newTestDocument("b").first
    }
    // Emits only for documents with a profile of a listed media type. a comes first, then b once
    // its profile appears, and never c (text/plain). take(2) ends the flow after both.
    val got = async { documentStatusUpdates(apis) { listOf(kt) }.take(2).toList() }
    change { profile(b, kt) }
    assertEquals(listOf(a, b).map { DocumentStatus(it.uid, apis, emptyList()) }, got.await())
  }
}
