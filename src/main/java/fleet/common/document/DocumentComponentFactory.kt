/*
 * Pairs a component key with a builder that creates the component within a database change scope.
 */
package fleet.common.document

import andel.editor.DocumentComponent
import andel.editor.DocumentComponentKey

import com.jetbrains.rhizomedb.ChangeScope

interface DocumentComponentFactory<T : DocumentComponent> {
  val key: DocumentComponentKey<T>
  fun ChangeScope.asComponent(): T
}
