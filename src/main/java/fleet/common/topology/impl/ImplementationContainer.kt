/*
 * Attaches a live Implementation object to a ServiceEntity through a container entity: serviceAttr
 * points to the service as a unique reference, implAttr keeps the object as a transient value, and
 * ServiceEntity.impl finds the container through that reference to read the object back.
 */
package fleet.common.topology.impl

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import fleet.common.topology.ServiceEntity

/**
 * Holds the live implementation object of a local service.
 */
data class ImplementationContainer(override val eid: EID) : Entity {
  val impl: Implementation by implAttr

  companion object : EntityType<ImplementationContainer>(ImplementationContainer::class, ::ImplementationContainer) {
    val serviceAttr = requiredRef<ServiceEntity>("service", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    val implAttr = requiredTransient<Implementation>("impl")
  }
}

val ServiceEntity.impl: Implementation? get() = entity(ImplementationContainer.Companion.serviceAttr, this)?.impl
/**
 * Yields null for any Implementation that is not an Instance.
 */
val Implementation.instance: Implementation.Instance<*>? get() = this as? Implementation.Instance<*>
