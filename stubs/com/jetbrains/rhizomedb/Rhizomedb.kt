// Stand-in for the outside library com.jetbrains.rhizomedb: only the members this module calls.
package com.jetbrains.rhizomedb

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

typealias EID = Int

const val SharedPart: Int = 2

interface Entity {
  val eid: EID
  operator fun <V> get(attr: Attributes<*>.Required<V>): V = attr.read(eid)
  operator fun <V> get(attr: Attributes<*>.Optional<V>): V? = attr.readOrNull(eid)
}

interface Presentable {
  val presentableText: String
}

@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class FragileRhizomedbApi

enum class Indexing { NOT_INDEXED, UNIQUE, INDEXED }

enum class RefFlags { UNIQUE, CASCADE_DELETE, CASCADE_DELETE_BY }

val dbJson: Json = Json { ignoreUnknownKeys = true; allowStructuredMapKeys = true }

abstract class Attributes<E : Entity> {
  internal val dbAttrs = ArrayList<Attr<*>>()

  abstract inner class Attr<V> internal constructor(
    val name: String,
    internal val serializer: KSerializer<V>?,
    indexing: Indexing,
    flags: Array<out RefFlags>?,
    internal val required: Boolean,
  ) {
    internal val ref = flags != null
    internal val cascadeBy = flags?.contains(RefFlags.CASCADE_DELETE_BY) == true
    internal val cascade = flags?.contains(RefFlags.CASCADE_DELETE) == true
    internal val unique = indexing == Indexing.UNIQUE || flags?.contains(RefFlags.UNIQUE) == true
    internal val indexed = ref || indexing != Indexing.NOT_INDEXED

    init {
      dbAttrs.add(this)
    }

    @Suppress("UNCHECKED_CAST")
    internal fun readOrNull(eid: EID): V? {
      val s = db()
      val v = s.recs[eid]?.values?.get(this) ?: return null
      return (if (ref) s.entityOf(v as EID) else v) as V
    }

    internal fun read(eid: EID): V {
      check(db().recs.containsKey(eid)) { "Entity $eid does not exist" }
      return readOrNull(eid) ?: error("Entity $eid has no value for $name")
    }

    override fun toString() = name
  }

  inner class Required<V> internal constructor(name: String, serializer: KSerializer<V>?, indexing: Indexing, flags: Array<out RefFlags>?) :
    Attr<V>(name, serializer, indexing, flags, true) {
    operator fun getValue(thisRef: Entity, property: KProperty<*>): V = read(thisRef.eid)
    operator fun setValue(thisRef: Entity, property: KProperty<*>, value: V) = Tx.current().put(thisRef.eid, this, value)
    operator fun invoke(t: EntityBuilder.Target, v: V) = t.set(this, v)
  }

  inner class Optional<V> internal constructor(name: String, serializer: KSerializer<V>?, indexing: Indexing, flags: Array<out RefFlags>?) :
    Attr<V>(name, serializer, indexing, flags, false) {
    operator fun getValue(thisRef: Entity, property: KProperty<*>): V? = readOrNull(thisRef.eid)
    operator fun setValue(thisRef: Entity, property: KProperty<*>, value: V?) = Tx.current().put(thisRef.eid, this, value)
    operator fun invoke(t: EntityBuilder.Target, v: V?) = t.set(this, v)
  }

  protected fun <T> requiredValue(name: String, serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED): Required<T> =
    Required(name, serializer, indexing, null)

  protected fun <T> optionalValue(name: String, serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED): Optional<T> =
    Optional(name, serializer, indexing, null)

  protected fun <T : Entity> requiredRef(name: String, vararg flags: RefFlags): Required<T> =
    Required(name, null, Indexing.INDEXED, flags)

  protected fun <T : Entity> optionalRef(name: String, vararg flags: RefFlags): Optional<T> =
    Optional(name, null, Indexing.INDEXED, flags)

  protected fun <T> requiredTransient(name: String, indexing: Indexing = Indexing.NOT_INDEXED): Required<T> =
    Required(name, null, indexing, null)

  protected fun <T> optionalTransient(name: String, indexing: Indexing = Indexing.NOT_INDEXED): Optional<T> =
    Optional(name, null, indexing, null)
}

private val typeEids = AtomicInteger()

abstract class EntityType<E : Entity>(kClass: KClass<E>, internal val dbCtor: (EID) -> E) : Attributes<E>(), Entity {
  override val eid: EID = typeEids.decrementAndGet()
  internal val dbName: String = kClass.java.name
  internal val dbMixins = ArrayList<Attributes<*>>()
  internal val dbAllAttrs: List<Attributes<*>.Attr<*>> get() = dbAttrs + dbMixins.flatMap { it.dbAttrs }

  fun all(): Set<E> = db().recs.filter { it.value.type === this }.keys.mapTo(LinkedHashSet(), dbCtor)

  fun singleOrNull(): E? {
    val all = all()
    require(all.size <= 1) { "More than one $dbName: $all" }
    return all.firstOrNull()
  }

  override fun toString() = dbName
}

object EntityBuilder {
  class Target internal constructor(private val tx: Tx, val eid: EID) {
    operator fun <V> set(attr: Attributes<*>.Required<V>, v: V) = tx.put(eid, attr, v)
    operator fun <V> set(attr: Attributes<*>.Optional<V>, v: V?) = tx.put(eid, attr, v)
    operator fun <V> Attributes<*>.Required<V>.plusAssign(v: V) = set(this, v)
    operator fun <V> Attributes<*>.Optional<V>.plusAssign(v: V?) = set(this, v)
  }
}

interface ChangeScope {
  fun <E : Entity> new(type: EntityType<E>, builder: EntityBuilder.Target.(EntityBuilder.Target) -> Unit = {}): E
  fun <E : Entity> EntityType<E>.new(builder: (EntityBuilder.Target) -> Unit = {}): E = new(this) { builder(it) }
  operator fun <V> set(entity: Entity, attr: Attributes<*>.Attr<V>, value: V?)
  operator fun <V> Entity.set(attr: Attributes<*>.Required<V>, value: V) = set(this, attr, value)
  operator fun <V> Entity.set(attr: Attributes<*>.Optional<V>, value: V?) = set(this, attr, value)
  fun delete(entity: Entity)
  fun <T> withDefaultPart(partition: Int, body: ChangeScope.() -> T): T
  fun <T> withPartOf(entity: Entity, body: ChangeScope.() -> T): T = withDefaultPart(partition(entity.eid), body)
  fun register(vararg entityTypes: EntityType<*>)
}

fun Entity.exists(): Boolean = db().recs.containsKey(eid)

fun <V> Entity.getRequired(attr: Attributes<*>.Required<V>): V = attr.read(eid)

fun partition(eid: EID): Int = db().recs[eid]?.part ?: error("Entity $eid does not exist")

@Suppress("UNCHECKED_CAST")
fun <E : Entity, V> entities(attr: Attributes<E>.Attr<V>, value: V): Set<E> =
  db().let { s -> s.find(attr, value).mapTo(LinkedHashSet()) { s.entityOf(it) as E } }

@JvmName("entitiesOf")
fun <E : Entity, V> Attributes<E>.Attr<V>.entities(value: V): Set<E> = entities(this, value)

fun <E : Entity, V> entity(attr: Attributes<E>.Attr<V>, value: V): E? = entities(attr, value).firstOrNull()

@JvmName("entityOf")
fun <E : Entity, V> Attributes<E>.Attr<V>.entity(value: V): E? = entity(this, value)

fun <E : Entity, V> entityOnNonUniqueAttribute(attr: Attributes<E>.Attr<V>, value: V): E? = entity(attr, value)

@JvmName("entityOnNonUniqueAttributeOf")
fun <E : Entity, V> Attributes<E>.Attr<V>.entityOnNonUniqueAttribute(value: V): E? = entity(this, value)
