/*
 * Reads the position of an undo group reference as a (UndoGroupReference) -> Long function.
 */
package fleet.common.document

import andel.undo.UndoGroupReference
import kotlin.jvm.internal.Lambda

internal object UndoGroupPosition : Lambda<Long>(1), (UndoGroupReference) -> Long {
  override fun invoke(reference: UndoGroupReference): Long {
    return reference.undoGroupPosition
  }
}
