// Stand-in for the outside library fleet.kernel: only the members this module calls.
package fleet.kernel

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Database
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.KernelElement
import com.jetbrains.rhizomedb.SharedPart
import com.jetbrains.rhizomedb.State
import com.jetbrains.rhizomedb.Tx
import com.jetbrains.rhizomedb.database
import com.jetbrains.rhizomedb.db
import com.jetbrains.rhizomedb.dbJson
import fleet.kernel.plugins.LoadedPluginEntity
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass

suspend fun <T> withKernel(body: suspend CoroutineScope.() -> T): T {
  val db = Database()
  Tx(db, db.state).apply { register(LoadedPluginEntity) }.let { db.state = it.s }
  return withContext(KernelElement(db)) {
    val scope = CoroutineScope(coroutineContext + SupervisorJob(coroutineContext.job))
    db.scope = scope
    try {
      body()
    } finally {
      scope.cancel()
    }
  }
}

suspend fun <T> change(body: ChangeScope.() -> T): T {
  val db = database()
  return db.mutex.withLock {
    val tx = Tx(db, db.state)
    val result = tx.bound { tx.body() }
    db.state = tx.s
    db.version.value += 1
    result
  }
}

suspend fun <T : Any> waitForNotNull(f: () -> T?): T {
  val db = database()
  return db.version.mapNotNull { db.read(f) }.first()
}

suspend fun waitFor(f: () -> Any?) {
  waitForNotNull { f()?.takeIf { it != false } }
}

fun <T> ChangeScope.shared(body: ChangeScope.() -> T): T = withDefaultPart(SharedPart, body)

interface TransactorMiddleware {
  object Identity : TransactorMiddleware
}

@Serializable
data class StorageKey(val key: String)

object Durable : Attributes<Entity>() {
  val storageKeyAttr: Optional<StorageKey> = optionalValue("storageKey", StorageKey.serializer())
  val storageKey: Optional<StorageKey> get() = storageKeyAttr
}

abstract class DurableEntityType<E : Entity>(kClass: KClass<E>, ctor: (EID) -> E, mixins: Array<out Attributes<*>> = arrayOf()) :
  EntityType<E>(kClass, ctor) {
  init {
    dbMixins += Durable
    dbMixins += mixins
  }
}

data class DurableRef<T : Entity>(val uid: UID) {
  fun deref(): T = uid.byUidOrNull() ?: error("No entity with uid $uid")
}

fun deprecatedUid(e: Entity): UID = db().recs[e.eid]?.uid ?: error("Entity ${e.eid} does not exist")

@JvmName("deprecatedUidOf")
fun Entity.deprecatedUid(): UID = deprecatedUid(this)

@Suppress("UNCHECKED_CAST")
fun <T : Entity> UID.byUidOrNull(): T? = db().let { s -> s.uids[this]?.let { s.entityOf(it) as T } }

class ShouldFailFast(val value: Boolean = true) : AbstractCoroutineContextElement(ShouldFailFast) {
  companion object Key : CoroutineContext.Key<ShouldFailFast>
}

val CoroutineContext.shouldFailFast: Boolean get() = this[ShouldFailFast]?.value ?: false

@Serializable
data class DurableEntitySnapshot(val uid: UID, val type: String, val partition: Int, val attributes: Map<String, JsonElement>)

@Serializable
data class DurableSnapshotWithPartitions(val entities: List<DurableEntitySnapshot>) {
  companion object {
    val empty = DurableSnapshotWithPartitions(emptyList())
  }
}

suspend fun <T> withStorage(
  id: StorageKey,
  syncTimeoutMillis: Long,
  restore: suspend CoroutineScope.() -> DurableSnapshotWithPartitions,
  persist: suspend CoroutineScope.(DurableSnapshotWithPartitions) -> Unit,
  mandatoryPartitions: Set<KClass<*>>,
  body: suspend CoroutineScope.() -> T,
): T = coroutineScope {
  val db = database()
  val restored = restore(this)
  val failFast = coroutineContext.shouldFailFast
  change { (this as Tx).restore(restored, failFast) }
  var last = db.state.snapshot(id)
  val sync = launch {
    db.version.collect {
      delay(syncTimeoutMillis)
      val now = db.state.snapshot(id)
      if (now != last) {
        persist(this, now)
        last = now
      }
    }
  }
  val result = body(this)
  sync.cancelAndJoin()
  persist(this, db.state.snapshot(id))
  result
}

@Suppress("UNCHECKED_CAST")
private fun State.snapshot(key: StorageKey) = DurableSnapshotWithPartitions(recs.mapNotNull { (_, r) ->
  if (r.type !is DurableEntityType<*> || r.values[Durable.storageKeyAttr] != key) return@mapNotNull null
  val attributes = r.values.entries.mapNotNull { (a, v) ->
    when {
      a.ref -> recs[v as EID]?.let { a.name to dbJson.encodeToJsonElement(UID.serializer(), it.uid) }
      else -> (a.serializer as KSerializer<Any>?)?.let { a.name to dbJson.encodeToJsonElement(it, v) }
    }
  }
  DurableEntitySnapshot(r.uid, r.type.dbName, r.part, attributes.toMap())
})

private fun Tx.restore(snapshot: DurableSnapshotWithPartitions, failFast: Boolean) {
  val made = snapshot.entities.mapNotNull { d ->
    val type = s.types[d.type] ?: if (failFast) error("Entity type ${d.type} is not registered") else null
    if (type == null || s.uids.containsKey(d.uid)) null else d to create(type, d.partition, d.uid)
  }
  for ((d, eid) in made) {
    for (a in s.recs[eid]!!.type.dbAllAttrs) {
      val json = d.attributes[a.name] ?: continue
      val value: Any? =
        if (a.ref) s.uids[dbJson.decodeFromJsonElement(UID.serializer(), json)]?.let { s.entityOf(it) }
        else a.serializer?.let { dbJson.decodeFromJsonElement(it, json) }
      if (value != null) put(eid, a, value)
    }
  }
  for ((_, eid) in made) if (missing(eid).isNotEmpty()) delete(eid)
}
