/*
 * The private constructor limits instances to the two companion values: Project reports every 12
 * hours and Application every 24 hours.
 */
package fleet.common.fus

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class StateReporterType private constructor(
    val period: Duration
) {
    companion object {
        val Project: StateReporterType = StateReporterType(12.toDuration(DurationUnit.HOURS))
        val Application: StateReporterType = StateReporterType(24.toDuration(DurationUnit.HOURS))
    }
}
