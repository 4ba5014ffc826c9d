/*
 * Registers reporting contributions as entities through a contribution scope and reads them back
 * as sets. Each factory is run at a different time: state reporters are built while their entity
 * is created, validation rules before it, and event log groups only on first lookup.
 */
package fleet.common.fus

import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.rhizomedb.EntityBuilder
import com.jetbrains.rhizomedb.entities
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.ValidationRule
import fleet.kernel.plugins.ContributionScope

fun ContributionScope.stateReporter(reporter: () -> StateReporter) {
  // The reporter factory runs here, so each reporter exists from registration on.
  new(StateReportersEntity) { setReporter(reporter, it) }
}

fun ContributionScope.customValidation(ruleId: String, validationRule: () -> ValidationRule): Unit {
  // The rule is built before the entity is created, outside the builder block.
  val rule = validationRule()
  new(CustomValidationEntity) { setValidationRule(ruleId, rule, it) }
}


fun ContributionScope.eventLogGroup(group: () -> EventLogGroup, kind: FusApiKind): Unit {
  new(EventLogGroupEntity) { setEventLogGroup(kind, group, it) }
}

fun stateReporters() : Set<StateReporter> {
  return StateReportersEntity.all().mapTo(HashSet()) { it.reporter }
}

fun eventLogGroupsByKind(kind: FusApiKind): Set<EventLogGroup>{
  // Calling groupFn builds the group on the first lookup; later lookups reuse that instance.
  return EventLogGroupEntity.kindAttr.entities(kind).mapTo(HashSet()){it.groupFn()}
}

private fun setEventLogGroup(kind: FusApiKind, group: () -> EventLogGroup, target: EntityBuilder.Target) {
  target.set(EventLogGroupEntity.kindAttr, kind)
  // the group is built once, on first request
  val lazyGroup = lazy(group)
  // The attribute holds a function, not the group, so storing it never builds the group.
  target.set(EventLogGroupEntity.groupFnAttr, { lazyGroup.value })
}

private fun setReporter(reporter: () -> StateReporter, target: EntityBuilder.Target) {
  target.set(StateReportersEntity.reporterAttr, reporter())
}

private fun setValidationRule(ruleId: String, validationRule: ValidationRule, target: EntityBuilder.Target) {
  target.set(CustomValidationEntity.ruleIdAttr, ruleId)
  target.set(CustomValidationEntity.validationRuleAttr, validationRule)
}
