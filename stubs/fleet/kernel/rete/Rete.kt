// Stand-in for the outside library fleet.kernel.rete: only the members this module calls.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.database
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** A query: its matches are computed from the current database state each time it is evaluated. */
class Query<T> internal constructor(internal val matches: () -> Collection<T>)

class Match<T> internal constructor(val value: T)

fun <T> queryMany(f: () -> Set<T>): Query<T> = Query(f)

fun <E : Entity> EntityType<E>.each(): Query<E> = Query { all() }

fun <E : Entity> E.asQuery(): Query<E> = Query { if (exists()) listOf(this) else emptyList() }

fun <T, R> Query<T>.map(f: (T) -> R): Query<R> = Query { matches().map(f) }

fun <T> Query<T>.filter(pred: (T) -> Boolean): Query<T> = Query { matches().filter(pred) }

fun <T, R> Query<T>.rawMap(f: (Match<T>) -> R): Query<R> = Query { matches().map { f(Match(it)) } }

fun <T> Query<T>.intern(vararg key: Any): Query<T> = this

fun <E : Entity, V> Query<V>.lookup(attr: Attributes<E>.Attr<V>): Query<E> = Query { matches().flatMap { entities(attr, it) } }

fun <A, B> product(a: Query<A>, b: Query<B>): Query<Pair<A, B>> = Query {
  val bs = b.matches()
  a.matches().flatMap { x -> bs.map { x to it } }
}

/** Runs [f] once for each match that is new since the previous evaluation, re-evaluating after every change. */
suspend fun <T> Query<T>.collect(f: suspend (T) -> Unit) {
  val db = database()
  var previous = emptySet<T>()
  db.version.collect {
    val current = db.read { matches().toCollection(LinkedHashSet()) }
    for (m in current) if (m !in previous) f(m)
    previous = current
  }
}

fun <T> Query<T>.asValuesFlow(): Flow<T> = flow { this@asValuesFlow.collect { emit(it) } }
