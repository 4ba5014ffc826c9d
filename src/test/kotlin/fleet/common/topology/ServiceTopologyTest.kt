package fleet.common.topology

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.api.FsApi
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.api.WorkspaceRootApi
import fleet.api.topology.EndpointDescription
import fleet.api.topology.ProcessId
import fleet.api.topology.ProviderId
import fleet.api.topology.TOPOLOGY_SERVICE_ID
import fleet.api.topology.TopologyApi
import fleet.api.workspace.document.DocumentApi
import fleet.common.started
import fleet.common.topology.impl.DirectConnectionMarker
import fleet.common.topology.impl.DispatchMarker
import fleet.common.topology.impl.ImplementationContainer
import fleet.common.topology.impl.createOrReplaceTopologyEndpoint
import fleet.common.topology.impl.newServiceProvider
import fleet.common.topology.impl.registerServiceProvider
import fleet.common.waitForWorkspaceDocumentService
import fleet.common.workspaceDocumentService
import fleet.common.workspaceRootService
import fleet.kernel.change
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.core.InstanceId
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.yield
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.*

internal fun ChangeScope.provider(scope: CoroutineScope, route: UID = UID.random(), body: ApiRegistration.() -> Unit) =
  registerServiceProvider(2, "p", ProviderId(UID.random().id), route, HostId("h0"), scope, body)
    .let { ServiceProviderEntity.endpointAttr.entity(it)!! }

/**
 * Registers DocumentApi with Unit meta. It returns the InstanceId from register, which tests
 * collect.
 */
internal fun ApiRegistration.doc(impl: DocumentApi = object : DocumentApi {}) =
  register(DocumentApi.descriptor.remoteApiDescriptor, impl, Unit, Unit.serializer())

class ServiceTopologyTest {
  @Test
  fun `a registered document service is found and reaches its implementation`() = started {
    val impl = object : DocumentApi {}
    lateinit var id: InstanceId
    // id is assigned inside the change block, so it is read only after change returns.
    val p = change { provider(this@started) { id = doc(impl) } }
    val s = serviceById(id)!!
    assertEquals(setOf(s), servicesByFqn(DocumentApi.descriptor.fqn))
    assertEquals(setOf(s), servicesByProvider(p))
    // The lookup returns the registered object itself, not a copy.
    assertSame(impl, workspaceDocumentService())
    assertNull(workspaceRootService())
  }

  @Test
  fun `the document service is null before registration, awaited, and ambiguous with two providers`() = started {
    assertNull(workspaceDocumentService())
    // Start waiting before any provider exists. The yield lets the async body run and suspend, and
    // it must not complete yet.
    val waiting = async { waitForWorkspaceDocumentService() }
    yield()
    assertFalse(waiting.isCompleted)
    val impl = object : DocumentApi {}
    change { provider(this@started) { doc(impl) } }
    assertSame(impl, waiting.await())
    change { provider(this@started) { doc() } }
    // With two DocumentApi providers the lookup throws instead of picking one.
    val e = assertFailsWith<IllegalArgumentException> { workspaceDocumentService() }
    assertTrue(e.message!!.startsWith("Collection contains more than one matching element: "))
  }

  @Test
  fun `TopologyApi gets its fixed id, others fresh ones, and the last put of a meta key wins`() = started {
    val ids = ArrayList<InstanceId>()
    val h = HostId("h")
    val meta = mapOf(servingHostKey.key to Json.encodeToJsonElement(HostId.serializer(), h))
    val (p, q, r) = change {
      listOf(
        provider(this@started) {
          // TopologyApi always gets TOPOLOGY_SERVICE_ID, while other apis get fresh distinct ids.
          ids += register(RemoteApiDescriptor(TopologyApi::class), object : TopologyApi {}, Unit, Unit.serializer())
          put(servingHostKey, HostId("x"))
          // The second put overwrites the first, so meta holds h and not "x".
          put(servingHostKey, h)
        },
        provider(this@started) { ids += doc() },
        provider(this@started) { ids += doc() },
      )
    }
    assertEquals(TOPOLOGY_SERVICE_ID, ids[0])
    assertNotEquals(ids[1], ids[2])
    assertEquals(setOf(q, r), setOf(serviceById(ids[1])!!.provider, serviceById(ids[2])!!.provider))
    assertEquals(meta, p.meta)
    // A provider that put nothing has null meta, not an empty map.
    assertNull(q.meta)
    // The host argument wins over the servingHostKey entry in the passed meta, so the result holds
    // h, not 1.
    val n = change { newServiceProvider(p.endpoint, "n", ProviderId("n"), h, mapOf(servingHostKey.key to JsonPrimitive(1))) }
    assertEquals(meta, n.meta)
  }

  @Test
  fun `an endpoint is kept for the same process and replaced with all it holds for another`() = started {
    val route = UID.random()
    val p = change { provider(this@started, route) { doc() } }
    val old = p.endpoint
    val same = EndpointDescription(null, HostId("h"), old.processId)
    // The same processId on the same route keeps the existing endpoint.
    assertEquals(old, change { createOrReplaceTopologyEndpoint(2, route, same) })
    // A different processId replaces the endpoint and deletes every provider, service, container
    // and marker it held.
    val new = change { createOrReplaceTopologyEndpoint(2, route, same.copy(processId = ProcessId(UID.random()))) }
    assertNotEquals(old, new)
    assertFalse(old.exists())
    for (t in listOf(ServiceProviderEntity, ServiceEntity, ImplementationContainer, DispatchMarker, DirectConnectionMarker))
      assertEquals(emptySet(), t.all(), "$t")
    assertNull(workspaceDocumentService())
    val other = change { createOrReplaceTopologyEndpoint(2, UID.random(), same) }
    // An endpoint described without a name is called "unnamed".
    assertEquals("unnamed", other.presentableName)
    assertEquals(setOf(new, other), TopologyEndpointEntity.all())
  }

  @Test
  fun `meta that does not decode fails naming the instance and the api, a remote api fails its calls`() = started {
    val p = change { provider(this@started) {} }
    // "bad" is a JSON string that cannot decode as FsApi meta. The failure shows up only when
    // s.meta is read.
    change { ServiceEntity(InstanceId("i1"), FsApi.descriptor.fqn, JsonPrimitive("bad"), p) }
    val s = p.service(FsApi)!!
    val e = assertFailsWith<RuntimeException> { s.meta }
    assertTrue("i1" in e.message!! && FsApi.descriptor.fqn.fqn in e.message!!, e.message)
    // This service has no local implementation, so calling its api needs an RPC connection, and
    // none exists here.
    val c = assertFailsWith<IllegalStateException> { s.api.fileAttributes(ProtocolPath(listOf("a"))) }
    assertTrue(c.message!!.startsWith("No RPC connection"))
    assertNull(p.service(WorkspaceRootApi))
  }
}
