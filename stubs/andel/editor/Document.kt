// Stand-in for the outside library andel.editor: only the members this module calls.
package andel.editor

import andel.operation.EditLog
import andel.operation.Operation
import andel.operation.applyTo
import andel.text.Text

interface Document {
  val text: Text
  val edits: EditLog
}

fun Document(text: Text, edits: EditLog): Document = object : Document {
  override val text = text
  override val edits = edits
}

interface MutableDocument : Document {
  override var text: Text
  override var edits: EditLog

  fun edit(operation: Operation) {
    text = operation.applyTo(text)
    edits = edits.append(operation)
  }
}

interface DocumentComponent {
  val order: Int
  fun edit(before: Text, after: Text, op: Operation)
  fun onCommit()
}

class DocumentComponentKey<T : DocumentComponent>(val name: String) {
  override fun toString(): String = name
}
