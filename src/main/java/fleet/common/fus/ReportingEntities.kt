package fleet.common.fus

import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.ValidationRule
import kotlinx.serialization.builtins.serializer

data class StateReportersEntity(override val eid: EID) : Entity {
  val reporter: StateReporter by reporterAttr

  companion object : EntityType<StateReportersEntity>(StateReportersEntity::class, ::StateReportersEntity) {
    /**
     * Transient attributes take no serializer, so they can hold live objects such as this
     * reporter.
     */
    val reporterAttr = requiredTransient<StateReporter>("reporter")
  }
}

data class CustomValidationEntity(override val eid: EID) : Entity {
  companion object : EntityType<CustomValidationEntity>(CustomValidationEntity::class, ::CustomValidationEntity) {
    /**
     * The rule id is unique, so each rule id has at most one validation entity.
     */
    val ruleIdAttr = requiredValue("ruleId", String.serializer(), Indexing.UNIQUE)
    val validationRuleAttr = requiredTransient<ValidationRule>("validationRule")
  }
}

data class EventLogGroupEntity(override val eid: EID) : Entity {
  val groupFn: () -> EventLogGroup by groupFnAttr

  companion object : EntityType<EventLogGroupEntity>(EventLogGroupEntity::class, ::EventLogGroupEntity) {
    /**
     * The kind is indexed so groups can be looked up by API kind.
     */
    val kindAttr = requiredTransient<FusApiKind>("kind", Indexing.INDEXED)
    /**
     * The group is stored as a function, and each caller builds the EventLogGroup by invoking it.
     */
    val groupFnAttr = requiredTransient<() -> EventLogGroup>("groupFn")
  }
}
