// Stand-in for the outside library fleet.dock.connectors.fus: only the members this module calls.
package fleet.dock.connectors.fus

/** Which usage-statistics channel an event-log group reports to. */
enum class FusApiKind { COUNTER, STATE }

/** A custom check of one reported field value. */
fun interface ValidationRule {
  fun validate(value: String): Boolean
}
