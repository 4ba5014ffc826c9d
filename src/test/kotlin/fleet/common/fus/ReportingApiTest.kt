package fleet.common.fus

import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.rhizomedb.entity
import fleet.common.started
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.ValidationRule
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.loadPlugins
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class ReportingApiTest {
  /**
   * A throwaway plugin whose only contributions are the ones the test body registers.
   */
  private fun plugin(body: ContributionScope.() -> Unit) = object : Plugin {
    override val key = Plugin.Key("fus")
    override fun ContributionScope.load() = body()
  }

  private class R(override val type: StateReporterType) : StateReporter {
    override val group = EventLogGroup("g", 1)
    override suspend fun report() {}
  }

  @Test
  fun `a plugin contributes state reporters, groups and validation rules`() = started {
    var made = 0
    var built = 0
    val r = R(StateReporterType.Project)
    val g = EventLogGroup("counter", 2)
    val rule = ValidationRule { it.isNotEmpty() }
    loadPlugins(listOf(plugin {
      stateReporter { made++; r }
      // Returns the same reporter as the line above, so the two contributions collapse into one
      // element of the set.
      stateReporter { r }
      eventLogGroup({ built++; g }, FusApiKind.COUNTER)
      customValidation("id") { rule }
      runCatching { customValidation("bad") { error("no rule") } }
    }))
    // The reporter factory runs once, at load time. Reading stateReporters() does not call it
    // again, so made stays 1.
    assertEquals(1, made)
    assertEquals(setOf<StateReporter>(r), stateReporters())
    assertEquals(1, made)
    // Group factories are lazy. Nothing is built at load, and the first query builds the group
    // once. Later queries reuse it, so built stays 1.
    assertEquals(0, built)
    assertEquals(setOf(g), eventLogGroupsByKind(FusApiKind.COUNTER))
    assertEquals(setOf(g), eventLogGroupsByKind(FusApiKind.COUNTER))
    assertEquals(1, built)
    assertEquals(emptySet(), eventLogGroupsByKind(FusApiKind.STATE))
    assertSame(rule, entity(CustomValidationEntity.ruleIdAttr, "id")!![CustomValidationEntity.validationRuleAttr])
    assertEquals(1, CustomValidationEntity.all().size)
  }
}
