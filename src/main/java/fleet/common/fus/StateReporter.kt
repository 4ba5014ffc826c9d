/*
 * Contract for reporters that carry a period type and event group.
 */
package fleet.common.fus

import com.jetbrains.fus.reporting.schema.EventLogGroup

interface StateReporter {
  val type: StateReporterType
  val group: EventLogGroup
  suspend fun report()
}
