/*
 * Tags a command as coming from an editor; as a data class, equality compares only the edit log
 * UID.
 */
package fleet.common.undo

import fleet.util.UID

data class EditorOrigin(val editLogUid: UID) : CommandOrigin()
