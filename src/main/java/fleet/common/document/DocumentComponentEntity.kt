package fleet.common.document

import andel.editor.DocumentComponent
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity

/**
 * The record of a component attached to a document; its factory builds the live component.
 */
interface DocumentComponentEntity<T : DocumentComponent> : Entity {
  val factory: DocumentComponentFactory<T>

  fun asComponent(changeScope: ChangeScope): T = with(factory) { changeScope.asComponent() }
}
