// Stand-in for the outside library andel.operation: only the members this module calls.
package andel.operation

import andel.editor.Document
import andel.text.Text
import kotlinx.collections.immutable.toPersistentList
import kotlinx.serialization.Serializable
import java.util.UUID
import kotlin.math.min

@Serializable
sealed interface Op {
  val length: Int

  @Serializable
  data class Retain(val count: Int) : Op {
    override val length get() = count
  }

  @Serializable
  data class Insert(val text: String) : Op {
    override val length get() = text.length
  }

  @Serializable
  data class Delete(val text: String) : Op {
    override val length get() = text.length
  }
}

private fun Op.slice(from: Int, to: Int): Op = when (this) {
  is Op.Retain -> Op.Retain(to - from)
  is Op.Insert -> Op.Insert(text.substring(from, to))
  is Op.Delete -> Op.Delete(text.substring(from, to))
}

/** Text edit: retains, deletes (with the deleted text) and inserts; the text after the last op is kept. */
@Serializable
class Operation private constructor(val ops: List<Op>) {
  constructor(vararg ops: Op) : this(ops.fold(Builder(), Builder::add).build().ops)

  override fun equals(other: Any?): Boolean = other is Operation && ops == other.ops
  override fun hashCode(): Int = ops.hashCode()
  override fun toString(): String = "Operation$ops"

  internal class Builder {
    val ops = ArrayList<Op>()

    fun add(op: Op): Builder = apply {
      val last = ops.lastOrNull()
      when {
        op.length == 0 -> {}
        last is Op.Retain && op is Op.Retain -> ops[ops.lastIndex] = Op.Retain(last.count + op.count)
        last is Op.Insert && op is Op.Insert -> ops[ops.lastIndex] = Op.Insert(last.text + op.text)
        last is Op.Delete && op is Op.Delete -> ops[ops.lastIndex] = Op.Delete(last.text + op.text)
        last is Op.Insert && op is Op.Delete -> {
          ops.removeAt(ops.lastIndex)
          add(op).add(last)
        }
        else -> ops.add(op)
      }
    }

    fun build(): Operation {
      while (ops.lastOrNull() is Op.Retain) ops.removeAt(ops.lastIndex)
      return Operation(ops)
    }
  }

  companion object {
    fun replace(text: CharSequence, from: Int, to: Int, replacement: String): Operation =
      Operation(Op.Retain(from), Op.Delete(text.substring(from, to)), Op.Insert(replacement))
  }
}

private class Cursor(ops: List<Op>) {
  private val rest = ops.iterator()
  var op: Op? = next()
  val head: Op get() = op ?: Op.Retain(Int.MAX_VALUE)

  private fun next() = if (rest.hasNext()) rest.next() else null

  fun advance(n: Int) {
    val o = op ?: return
    op = if (n < o.length) o.slice(n, o.length) else next()
  }
}

private inline fun walk(a: Operation, b: Operation, step: Operation.Builder.(Cursor, Cursor) -> Unit): Operation {
  val out = Operation.Builder()
  val x = Cursor(a.ops)
  val y = Cursor(b.ops)
  while (x.op != null || y.op != null) out.step(x, y)
  return out.build()
}

val Operation.isIdentity: Boolean get() = ops.all { it is Op.Retain }

fun Operation.isNotIdentity(): Boolean = !isIdentity

fun Operation.invert(): Operation = Operation(*ops.map {
  when (it) {
    is Op.Retain -> it
    is Op.Insert -> Op.Delete(it.text)
    is Op.Delete -> Op.Insert(it.text)
  }
}.toTypedArray())

/** This operation, then [next]. */
fun Operation.compose(next: Operation): Operation = walk(this, next) { a, b ->
  val x = a.head
  val y = b.head
  when {
    y is Op.Insert -> add(y).also { b.advance(y.length) }
    x is Op.Delete -> add(x).also { a.advance(x.length) }
    else -> {
      val n = min(x.length, y.length)
      when {
        x is Op.Retain && y is Op.Retain -> add(Op.Retain(n))
        x is Op.Retain -> add(y.slice(0, n))
        y is Op.Retain -> add(x.slice(0, n))
        else -> require(x.slice(0, n) == Op.Insert((y as Op.Delete).text.substring(0, n))) { "deleted text differs from the inserted one" }
      }
      a.advance(n)
      b.advance(n)
    }
  }
}

/** This operation moved over [over], an operation on the same text that was applied first; its inserts go first. */
fun Operation.rebase(over: Operation): Operation = walk(this, over) { a, b ->
  val x = a.head
  val y = b.head
  when {
    y is Op.Insert -> add(Op.Retain(y.length)).also { b.advance(y.length) }
    x is Op.Insert -> add(x).also { a.advance(x.length) }
    else -> {
      val n = min(x.length, y.length)
      if (y is Op.Retain) add(x.slice(0, n))
      a.advance(n)
      b.advance(n)
    }
  }
}

fun Operation.applyTo(text: Text): Text {
  val s = text.toString()
  val out = StringBuilder()
  var pos = 0
  for (op in ops) {
    val end = if (op is Op.Insert) pos else pos + op.length
    require(end <= s.length) { "operation is longer than the text" }
    when (op) {
      is Op.Retain -> out.append(s, pos, end)
      is Op.Insert -> out.append(op.text)
      is Op.Delete -> require(s.startsWith(op.text, pos)) { "deleted text differs at $pos" }
    }
    pos = end
  }
  return Text.fromString(out.append(s, pos, s.length).toString())
}

/** The operations applied to one document; each appended operation is one timestamp. */
@Serializable
data class EditLog(val id: String = UUID.randomUUID().toString(), val operations: List<Operation> = emptyList()) {
  val timestamp: Long get() = operations.size.toLong()

  fun append(operation: Operation): EditLog = copy(operations = operations.toPersistentList().add(operation))

  fun compose(fromTimestamp: Long, toTimestamp: Long): Operation =
    operations.subList(fromTimestamp.toInt(), toTimestamp.toInt()).fold(Operation(), Operation::compose)
}

/** What happened from this log state up to [other], a later state of the same log; null if it is not one. */
fun EditLog.bridge(other: EditLog): CapturedOperation? =
  if (other.id != id || other.timestamp < timestamp) null
  else CapturedOperation(other.compose(timestamp, other.timestamp), this)

/** An operation on the text as it was at [editLog]. */
@Serializable
data class CapturedOperation(val operation: Operation, val editLog: EditLog)

fun CapturedOperation.rebase(doc: Document): Operation =
  operation.rebase(requireNotNull(editLog.bridge(doc.edits)) { "captured on another edit log" }.operation)
