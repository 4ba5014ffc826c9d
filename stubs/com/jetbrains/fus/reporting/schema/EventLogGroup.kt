// Stand-in for the outside library com.jetbrains.fus.reporting.schema: only the members this module calls.
package com.jetbrains.fus.reporting.schema

/** A versioned group of usage-statistics events. */
data class EventLogGroup(val id: String, val version: Int, val recorder: String = "FUS")
