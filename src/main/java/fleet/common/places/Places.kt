package fleet.common.places

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.exists
import fleet.common.user.UserEntity
import fleet.kernel.change
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/** A place found by a search, e.g. a usage. */
interface Place

interface AnyPlaceFilter

interface PlaceEntity : Entity

/** Builds the places of one kind of search result. */
interface PlaceFactory<Filter : AnyPlaceFilter, FoundEntity : PlaceEntity> {
  fun place(id: String): Place?
}

/** One search result: its id, and the factory that turns it into a [Place]. */
data class OnePlace(val id: String, val factory: PlaceFactory<*, *>)

@Serializable
enum class PlacesFindScope { Workspace, OpenFiles }

/** The found places, and whether an indexing service takes part in the search. */
data class PlacesAndIndexingStatus(val placesFlow: Flow<OnePlace>, val indexingStatusFlow: Flow<Boolean>)

data class PlaceCollectionEntity(override val eid: EID) : Entity {
  val session: PlaceCollectionSessionEntity by sessionAttr

  companion object : EntityType<PlaceCollectionEntity>(PlaceCollectionEntity::class, ::PlaceCollectionEntity) {
    val subjectAttr = requiredValue("subject", String.serializer())
    val initialSubjectAttr = requiredValue("initialSubject", String.serializer())
    val sessionAttr = requiredRef<PlaceCollectionSessionEntity>("session")
    val initiatorAttr = optionalRef<UserEntity>("initiator")
  }
}

data class PlaceCollectionSessionEntity(override val eid: EID) : Entity {
  /**
   * This counts the runs of the session not yet closed by updatePlaceCollectionSession.
   */
  var inflight: Int by inflightAttr
  var finished: Int by finishedAttr
  var targets: Set<Place> by targetsAttr
  var hasIndexingService: Boolean by hasIndexingServiceAttr
  private var completeOrNull: Boolean? by completeAttr
  /**
   * This reads false until complete has been set.
   */
  var complete: Boolean
    get() = completeOrNull ?: false
    set(value) { completeOrNull = value }

  companion object : EntityType<PlaceCollectionSessionEntity>(PlaceCollectionSessionEntity::class, ::PlaceCollectionSessionEntity) {
    val inflightAttr = requiredValue("inflight", Int.serializer())
    val finishedAttr = requiredValue("finished", Int.serializer())
    val filtersAttr = requiredTransient<Set<AnyPlaceFilter>>("filters")
    val targetsAttr = requiredTransient<Set<Place>>("targets")
    val searchScopeAttr = requiredValue("searchScope", PlacesFindScope.serializer())
    val hasIndexingServiceAttr = requiredValue("hasIndexingService", Boolean.serializer())
    val completeAttr = optionalValue("complete", Boolean.serializer())
  }
}

/** Starts a new search run of the collection in place of the current one. */
fun ChangeScope.createPlaceCollectionSession(collection: PlaceCollectionEntity, scope: PlacesFindScope): PlaceCollectionSessionEntity =
  ReplaceSession(collection, scope)(this)

/** Closes one search run of the session; the session is complete when none is left. */
fun ChangeScope.updatePlaceCollectionSession(session: PlaceCollectionSessionEntity) {
  // A session that has been deleted or replaced is left untouched.
  if (!session.exists()) return
  session.inflight -= 1
  session.finished += 1
  // This uses <= 0 rather than == 0, so extra calls keep the session complete. With inflight at 2,
  // it takes two calls.
  if (session.inflight <= 0) session.complete = true
}

private fun PlaceCollectionSessionEntity.add(places: List<Place>) {
  // An empty chunk or a missing session causes no write. The set union collapses duplicate places.
  if (exists() && places.isNotEmpty()) targets = targets + places
}

suspend fun placeCollectionJob(indexingStatus: Flow<Boolean>, session: PlaceCollectionSessionEntity) {
  // Each emitted value overwrites the flag in its own change, and is skipped once the session is
  // gone.
  indexingStatus.collect { indexing -> change { if (session.exists()) session.hasIndexingService = indexing } }
}

/**
 * Each chunk is passed on unchanged as a one-element flow.
 */
fun placeChunkTransform(chunk: List<OnePlace>): Flow<List<OnePlace>> = flowOf(chunk)

fun <F : AnyPlaceFilter, E : PlaceEntity> placeCollector(session: PlaceCollectionSessionEntity, placeFactory: PlaceFactory<F, E>): FlowCollector<List<OnePlace>> =
  FlowCollector { chunk -> change { session.add(chunk.mapNotNull { placeFactory.place(it.id) }) } }

class PlaceCollector(
  private val places: Flow<OnePlace>,
  private val placeCollection: PlaceCollectionEntity,
  private val placeFactory: PlaceFactory<*, *>.(String) -> Place?,
) {
  suspend operator fun invoke() {
    places.collect { one ->
      val place = one.factory.placeFactory(one.id) ?: return@collect
      // Each place gets its own change, guarded by whether the collection still exists.
      change { if (placeCollection.exists()) placeCollection.session.add(listOf(place)) }
    }
  }
}

class TargetCollector(private val targets: Flow<Place>, private val placeCollection: PlaceCollectionEntity) {
  suspend operator fun invoke() {
    targets.collect { place -> change { if (placeCollection.exists()) placeCollection.session.add(listOf(place)) } }
  }
}

class IndexingCollector(private val hasIndexingService: CompletableDeferred<Boolean>, private val placeCollection: PlaceCollectionEntity) {
  suspend operator fun invoke() {
    val has = hasIndexingService.await()
    // Both entities are checked, since the collection may outlive the session it refers to.
    change { if (placeCollection.exists() && placeCollection.session.exists()) placeCollection.session.hasIndexingService = has }
  }
}
