// Stand-in for the outside library andel.undo: only the members this module calls.
package andel.undo

import andel.operation.EditLog
import andel.operation.Operation
import fleet.util.UID
import kotlinx.collections.immutable.toPersistentList

interface AbstractUndoGroup {
  val attributes: UndoGroupAttributes
  val contentDebugInfo: String
}

data class UndoGroupAttributes(val map: Entries) {
  data class Key<V : Any>(val name: String)

  data class Entries(val values: Map<Key<*>, Any>) {
    @Suppress("UNCHECKED_CAST")
    operator fun <V : Any> get(key: Key<V>): V? = values[key] as V?
  }

  operator fun <V : Any> get(key: Key<V>): V? = map[key]

  fun <V : Any> withNotNull(key: Key<V>, value: V?): UndoGroupAttributes =
    if (value == null) this else UndoGroupAttributes(Entries(map.values + (key to value)))

  companion object {
    val undo = Key<List<UndoGroupReference>>("undo")
    val redo = Key<List<UndoGroupReference>>("redo")
    val description = Key<String>("description")

    fun empty(): UndoGroupAttributes = UndoGroupAttributes(Entries(emptyMap()))
  }
}

/** Names one undo log: a type and a value of that type. */
data class UndoLogDataReference(val typeId: TypeId, val value: Any?) {
  data class TypeId(val id: String)

  data class Type<T>(val typeId: TypeId) {
    constructor(id: String) : this(TypeId(id))

    fun reference(value: T): UndoLogDataReference = UndoLogDataReference(typeId, value)
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> isa(type: Type<T>): T? = if (type.typeId == typeId) value as T else null
}

data class DocumentUndoLogDataReference(val editLogId: UID) {
  companion object {
    val type = UndoLogDataReference.Type<DocumentUndoLogDataReference>("document")
  }
}

val sameUndoLogDataReferenceType = UndoLogDataReference.Type<Unit>("same")

data class CustomIndexedValue<out I, out T>(val index: I, val value: T)

data class UndoGroupReference(val logData: UndoLogDataReference, val undoGroupPosition: Long)

/** The edits [fromTimestamp, toTimestamp) of a document's edit log, with the global groups it belongs to. */
data class DocumentUndoGroup(
  val fromTimestamp: Long,
  val toTimestamp: Long,
  override val attributes: UndoGroupAttributes = UndoGroupAttributes.empty(),
  val globalGroups: List<Long> = emptyList(),
) : AbstractUndoGroup {
  override val contentDebugInfo: String get() = "document edits [$fromTimestamp, $toTimestamp)"
}

interface UndoLog {
  fun last(): CustomIndexedValue<UndoGroupReference, AbstractUndoGroup>?
  fun previous(reference: UndoGroupReference): CustomIndexedValue<UndoGroupReference, AbstractUndoGroup>?
  fun next(reference: UndoGroupReference): CustomIndexedValue<UndoGroupReference, AbstractUndoGroup>?
  val indicesComparator: Comparator<UndoGroupReference>
  fun resolve(reference: UndoGroupReference): AbstractUndoGroup
  fun computeComposition(edits: EditLog, fromTimestamp: Long, toTimestamp: Long): Operation
}

/** One undo log: its groups in order, referred to by position. */
data class UndoLogData(val id: UndoLogDataReference, val groups: List<AbstractUndoGroup> = emptyList()) : UndoLog {
  val size: Long get() = groups.size.toLong()

  operator fun get(index: Long): AbstractUndoGroup = groups[index.toInt()]

  fun add(group: AbstractUndoGroup): UndoLogData = copy(groups = groups.toPersistentList().add(group))

  private fun at(position: Long) =
    if (position in 0 until size) CustomIndexedValue(UndoGroupReference(id, position), get(position)) else null

  private fun position(reference: UndoGroupReference): Long {
    require(reference.logData == id) { "$reference is not in the undo log $id" }
    return reference.undoGroupPosition
  }

  override fun last() = at(size - 1)
  override fun previous(reference: UndoGroupReference) = at(position(reference) - 1)
  override fun next(reference: UndoGroupReference) = at(position(reference) + 1)
  override val indicesComparator: Comparator<UndoGroupReference> get() = compareBy { position(it) }
  override fun resolve(reference: UndoGroupReference): AbstractUndoGroup = get(position(reference))
  override fun computeComposition(edits: EditLog, fromTimestamp: Long, toTimestamp: Long): Operation =
    edits.compose(fromTimestamp, toTimestamp)
}
