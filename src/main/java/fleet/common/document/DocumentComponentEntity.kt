package fleet.common.document

import andel.editor.DocumentComponent
import andel.operation.Operation
import andel.operation.isNotIdentity
import andel.text.Text
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity

/**
 * The record of a component attached to a document; its factory builds the live component.
 */
interface DocumentComponentEntity<T : DocumentComponent> : Entity {
  val factory: DocumentComponentFactory<T>

  fun asComponent(changeScope: ChangeScope): T = with(factory) { changeScope.asComponent() }
}

/**
 * textBefore and textAfter are the text around op, and every component sees both.
 */
fun DocumentEntity.editComponents(changeScope: ChangeScope, components: Set<DocumentComponentEntity<*>>, textBefore: Text, textAfter: Text, op: Operation) {
  // Identity operations skip both edit and commit.
  if(op.isNotIdentity()) {
    with(changeScope) {
      // sortedBy is stable, so components with equal order keep the set's iteration order.
      components
        .map { it.asComponent(changeScope) }
        .sortedBy { it.order }
        .also { comps ->
          comps.forEach { component -> component.edit(textBefore, textAfter, op) }
          // Every component is edited, in order, before any onCommit runs.
          comps.forEach { component -> component.onCommit() }
        }
    }
  }
}
