package fleet.common

import fleet.api.HostId
import fleet.api.Os
import fleet.api.WorkspaceId
import fleet.api.separator
import fleet.dock.api.ShipState
import fleet.kernel.change
import fleet.rpc.relay.LobbyAddress
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class WorkspaceTest {
  private val h = HostId("h1")
  private val id = WorkspaceId("w1")

  @Test
  fun `initWorkspaceEntity makes the current workspace with its id, host and lobby`() = started {
    // UNDISPATCHED starts both waiters at once, so they are already suspended before the workspace
    // exists.
    val ws = async(start = CoroutineStart.UNDISPATCHED) { waitForCurrentWorkspace() }
    val pub = async(start = CoroutineStart.UNDISPATCHED) { waitForWorkspacePublishingData() }
    // Neither may finish before initWorkspaceEntity runs.
    assertFalse(ws.isCompleted || pub.isCompleted)
    val made = change { initWorkspaceEntity("n", id, h, "lobby") }
    assertEquals(made, ws.await())
    assertEquals(made, currentWorkspace())
    assertEquals("n" to h, made.name to made.workspaceHostId)
    assertEquals(made, workspace(id))
    assertNull(workspace(WorkspaceId("w2")))
    assertEquals(id, made.workspaceId)
    assertEquals(LobbyAddress("lobby"), pub.await().lobbyAddress)
  }

  @Test
  fun `smart mode type keeps one record per workspace, direct access address`() = started {
    val ws = change { initWorkspaceEntity(null, id, h, "l") }
    // No direct access address until initDirectAccessAddress sets one.
    assertNull(ws.directAccessAddress)
    change { setSmartModeInitiationType(ws, SmartModeInitiationReason.USER) }
    change { setSmartModeInitiationType(ws, SmartModeInitiationReason.AUTOMATIC) }
    // The second call replaces the first, so only one record is left.
    assertEquals(listOf(SmartModeInitiationReason.AUTOMATIC), SmartModeInitiationTypeEntity.all().map { it.smartModeInitiationType })
    change { initDirectAccessAddress(ws, "addr", 80, "s") }
    assertEquals(WorkspaceAddress("addr", 80, "s"), ws.directAccessAddress)
  }

  @Test
  fun `predefinedName takes the sorted roots, else file and scratch names, else Untitled`() {
    fun name(json: String) = ShipState(Json.parseToJsonElement(json).jsonObject).predefinedName()
    // Roots win over open files and are sorted by name, so "b", "a" gives "a, b".
    assertEquals("a, b", name("""{"roots":[{"name":"b","path":"/b"},{"name":"a","path":"/a"}],"openFiles":["c.kt"]}"""))
    assertEquals("Main.kt, s1", name("""{"os":"LINUX","openFiles":["src/Main.kt"],"scratchNames":["s1"]}"""))
    // On WINDOWS the backslash splits the path, leaving "b.kt".
    assertEquals("b.kt", name("""{"os":"WINDOWS","openFiles":["a\\b.kt"]}"""))
    // An unknown os falls back to the local separator.
    assertEquals("b.kt", name("""{"os":"?","openFiles":["a${Os.local().separator}b.kt"]}"""))
    assertEquals("Untitled workspace", name("{}"))
  }
}
