// Stand-in for the outside library com.jetbrains.rhizomedb: only the members this module calls.
package com.jetbrains.rhizomedb

import fleet.util.UID
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.persistentSetOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal typealias AnyAttr = Attributes<*>.Attr<*>

internal class Rec(val type: EntityType<*>, val part: Int, val uid: UID, val values: PersistentMap<AnyAttr, Any>)

internal data class State(
  val recs: PersistentMap<EID, Rec> = persistentMapOf(),
  val index: PersistentMap<AnyAttr, PersistentMap<Any, PersistentSet<EID>>> = persistentMapOf(),
  val uids: PersistentMap<UID, EID> = persistentMapOf(),
  val types: PersistentMap<String, EntityType<*>> = persistentMapOf(),
  val next: EID = 1,
) {
  fun entityOf(eid: EID): Entity = (recs[eid] ?: error("Entity $eid does not exist")).type.dbCtor(eid)

  fun find(a: AnyAttr, value: Any?): List<EID> {
    val key = (if (a.ref && value is Entity) value.eid else value) ?: return emptyList()
    return if (a.indexed) index[a]?.get(key)?.toList().orEmpty()
    else recs.filter { it.value.values[a] == key }.keys.toList()
  }
}

/** One in-process database: the committed state, the write lock and a version bumped by every change. */
internal class Database {
  @Volatile
  internal var state = State()
  internal val mutex = Mutex()
  internal val version = MutableStateFlow(0L)
  internal var scope: CoroutineScope? = null

  internal fun <T> read(f: () -> T): T = View(state).bound(f)

  companion object {
    val current = ThreadLocal<Database?>()
  }
}

internal open class View(@Volatile var s: State) {
  fun <T> bound(f: () -> T): T {
    val prev = tl.get()
    tl.set(this)
    try {
      return f()
    } finally {
      tl.set(prev)
    }
  }

  companion object {
    val tl = ThreadLocal<View?>()
  }
}

internal fun db(): State =
  View.tl.get()?.s ?: (Database.current.get() ?: error("No database here: read inside withKernel { } or change { }")).state

internal suspend fun database(): Database =
  currentCoroutineContext()[KernelElement]?.db ?: Database.current.get() ?: error("No database here: call inside withKernel { }")

internal class KernelElement(val db: Database) : ThreadContextElement<Pair<Database?, View?>>, AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<KernelElement>

  override fun updateThreadContext(context: CoroutineContext): Pair<Database?, View?> {
    val old = Database.current.get() to View.tl.get()
    Database.current.set(db)
    View.tl.set(null)
    return old
  }

  override fun restoreThreadContext(context: CoroutineContext, oldState: Pair<Database?, View?>) {
    Database.current.set(oldState.first)
    View.tl.set(oldState.second)
  }
}

internal class Tx(val database: Database, s: State) : View(s), ChangeScope {
  private var part = 1

  override fun <E : Entity> new(type: EntityType<E>, builder: EntityBuilder.Target.(EntityBuilder.Target) -> Unit): E {
    check(s.types[type.dbName] === type) { "Entity type ${type.dbName} is not registered" }
    val eid = create(type, part, UID.random())
    val target = EntityBuilder.Target(this, eid)
    target.builder(target)
    val missing = missing(eid)
    check(missing.isEmpty()) { "New ${type.dbName} lacks the required attributes $missing" }
    return type.dbCtor(eid)
  }

  override fun <V> set(entity: Entity, attr: Attributes<*>.Attr<V>, value: V?) {
    require(value != null || !attr.required) { "Required attribute ${attr.name} cannot be set to null" }
    put(entity.eid, attr, value)
  }

  override fun delete(entity: Entity) = delete(entity.eid)

  override fun <T> withDefaultPart(partition: Int, body: ChangeScope.() -> T): T {
    val old = part
    part = partition
    try {
      return body()
    } finally {
      part = old
    }
  }

  override fun register(vararg entityTypes: EntityType<*>) {
    s = s.copy(types = entityTypes.fold(s.types) { m, t -> m.put(t.dbName, t) })
  }

  fun create(type: EntityType<*>, partition: Int, uid: UID): EID {
    val eid = s.next
    s = s.copy(next = eid + 1, recs = s.recs.put(eid, Rec(type, partition, uid, persistentMapOf())), uids = s.uids.put(uid, eid))
    return eid
  }

  fun missing(eid: EID): List<AnyAttr> = s.recs[eid]!!.let { r -> r.type.dbAllAttrs.filter { it.required && !r.values.containsKey(it) } }

  fun put(eid: EID, a: AnyAttr, v: Any?) {
    val rec = s.recs[eid] ?: error("Entity $eid does not exist")
    val nv = if (a.ref && v != null) (v as Entity).eid.also { check(s.recs.containsKey(it)) { "Entity $it does not exist" } } else v
    val old = rec.values[a]
    if (old == nv) return
    var index = s.index
    if (a.indexed) {
      var m = index[a] ?: persistentMapOf()
      if (old != null) m = m.without(old, eid)
      if (nv != null) {
        val holders = m[nv] ?: persistentSetOf()
        if (a.unique && holders.isNotEmpty()) throw IllegalStateException("Unique attribute ${a.name}: $v already belongs to entity ${holders.first()}")
        m = m.put(nv, holders.add(eid))
      }
      index = index.put(a, m)
    }
    s = s.copy(recs = s.recs.put(eid, Rec(rec.type, rec.part, rec.uid, if (nv == null) rec.values.remove(a) else rec.values.put(a, nv))), index = index)
  }

  private fun PersistentMap<Any, PersistentSet<EID>>.without(k: Any, eid: EID): PersistentMap<Any, PersistentSet<EID>> {
    val rest = (this[k] ?: return this).remove(eid)
    return if (rest.isEmpty()) remove(k) else put(k, rest)
  }

  fun delete(eid: EID) {
    val rec = s.recs[eid] ?: return
    for (a in rec.values.keys) put(eid, a, null)
    s = s.copy(recs = s.recs.remove(eid), uids = s.uids.remove(rec.uid))
    for ((a, v) in rec.values) if (a.cascade) delete(v as EID)
    for ((a, m) in s.index) {
      if (!a.ref) continue
      for (r in m[eid].orEmpty()) if (a.cascadeBy) delete(r) else if (s.recs.containsKey(r)) put(r, a, null)
    }
  }

  companion object {
    fun current(): Tx = View.tl.get() as? Tx ?: error("Entities are written only inside change { }")
  }
}
