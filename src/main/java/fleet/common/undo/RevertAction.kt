/*
 * Pairs a named suspending revert callback with the set of command origins it belongs to.
 */
package fleet.common.undo

data class RevertAction(
  val name: String,
  val origins: Set<CommandOrigin>,
  val revert: suspend () -> Unit,
) {
  constructor(name: String, origin: CommandOrigin, revert: suspend () -> Unit) : this(name, setOf(origin), revert)
  /**
   * With no origin given, origins is an empty set.
   */
  constructor(name: String, revert: suspend () -> Unit) : this(name, emptySet(), revert)
}
