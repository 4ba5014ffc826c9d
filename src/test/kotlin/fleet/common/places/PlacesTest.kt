package fleet.common.places

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.common.places.PlacesFindScope.OpenFiles
import fleet.common.places.PlacesFindScope.Workspace
import fleet.common.started
import fleet.common.user.UserEntity
import fleet.kernel.change
import fleet.util.bifurcan.List as BList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PlacesTest {
  data class P(val id: String) : Place
  object F : PlaceFactory<AnyPlaceFilter, PlaceEntity> {
    /**
     * The id "-" resolves to no place, which lets the tests check that unresolved places are
     * dropped.
     */
    override fun place(id: String) = P(id).takeIf { id != "-" }
  }

  /**
   * A collection with subject "s", a fresh Workspace session and no initiator.
   */
  private fun ChangeScope.collection() = NewPlaceCollectionBlock("s", newFakeFirstSession(Workspace), null)(this)

  @Test
  fun `a new collection holds subject, session and initiator`() = started {
    val (c, s, u) = change {
      val s = newFakeFirstSession(Workspace)
      val u = new(UserEntity) { it[UserEntity.GlobalUndoLogAttr] = BList() }
      Triple(newPlaceCollection("find x", s, u), s, u)
    }
    assertEquals(listOf("find x", "find x", s, u), with(PlaceCollectionEntity) { listOf(c[subjectAttr], c[initialSubjectAttr], c[sessionAttr], c[initiatorAttr]) })
    // A new session starts with one run in flight, none finished, no indexing service and not
    // complete.
    assertEquals(listOf(1, 0, false, false), listOf(s.inflight, s.finished, s.hasIndexingService, s.complete))
    val c2 = change { collection() }
    assertEquals("s", c2[PlaceCollectionEntity.initialSubjectAttr])
    assertNull(c2[PlaceCollectionEntity.initiatorAttr])
  }

  @Test
  fun `ReplaceSession repoints the collection and completion skips deleted entities`() = started {
    val c = change { collection() }
    val old = c.session
    // Deletes the old session and attaches a fresh one with empty filters and targets and the
    // given scope.
    val new = change { ReplaceSession(c, OpenFiles)(this) }
    assertEquals(new, c.session)
    assertFalse(old.exists())
    assertEquals(listOf(1, 0, emptySet<AnyPlaceFilter>(), emptySet<Place>(), OpenFiles, false, false), listOf(new.inflight, new.finished,
      new[PlaceCollectionSessionEntity.filtersAttr], new.targets, new[PlaceCollectionSessionEntity.searchScopeAttr], new.hasIndexingService, new.complete))
    // Completing a deleted session does nothing and does not throw.
    change { MarkSessionComplete(old)(this) }
    assertFalse(old.exists())
    change { MarkSessionComplete(new)(this) }
    assertTrue(new.complete)
    val c2 = change { collection() }
    change { CompleteSessionAction(c2)(this) }
    assertTrue(c2.session.complete)
    val c3 = change { collection() }
    val s3 = c3.session
    // Once the collection is deleted, CompleteSessionAction leaves its former session incomplete.
    change { delete(c3); CompleteSessionAction(c3)(this) }
    assertFalse(s3.complete)
  }

  @Test
  fun `collectPlacesSession keeps 10 000 places in order, then updates the session`() = started {
    val c = change { collection() }
    val first = c.session
    // 10 005 ids with index 5 unresolvable. Only the first 10 000 are kept, in emission order,
    // minus "-", giving 9 999 targets.
    val ids = (0 until 10_005).map { if (it == 5) "-" else "$it" }
    coroutineScope {
      collectPlacesSession({ PlacesAndIndexingStatus(ids.map { OnePlace(it, F) }.asFlow(), flowOf(true)) }, this, c, F, OpenFiles)
    }
    val s = c.session
    assertFalse(first.exists())
    assertEquals(ids.take(10_000).filter { it != "-" }.map(::P), s.targets.toList())
    // After a successful run, in-flight drops to 0, finished becomes 1, and the flowOf(true)
    // indexing flag is stored.
    assertEquals(listOf(0, 1, true, true, OpenFiles), listOf(s.inflight, s.finished, s.complete, s.hasIndexingService, s[PlaceCollectionSessionEntity.searchScopeAttr]))
    assertFailsWith<IllegalStateException> {
      // The failure in the place flow is rethrown. The collection is left on a fresh session that
      // is still in flight and not complete.
      collectPlacesSession({ PlacesAndIndexingStatus(flow { emit(OnePlace("a", F)); error("x") }, flowOf(false)) }, this, c, F, Workspace)
    }
    assertEquals(listOf(1, 0, false), listOf(c.session.inflight, c.session.finished, c.session.complete))
  }

  @Test
  fun `CollectPlacesLauncher starts the three collectors and returns the indexing one`() = started {
    val c = change { collection() }
    val has = CompletableDeferred<Boolean>()
    coroutineScope {
      // The returned job waits on has, so it cannot complete before has does.
      val j = CollectPlacesLauncher(listOf("a", "-", "b").map { OnePlace(it, F) }.asFlow(), c, { place(it) }, flowOf(P("t")), has)(this)
      assertFalse(j.isCompleted)
      has.complete(true)
      j.join()
      assertTrue(c.session.hasIndexingService)
    }
    // Targets merge the place flow (minus "-") with the separate targets flow.
    assertEquals(setOf(P("a"), P("b"), P("t")), c.session.targets)
  }
}
