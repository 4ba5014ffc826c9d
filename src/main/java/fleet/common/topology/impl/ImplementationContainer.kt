package fleet.common.topology.impl

import com.jetbrains.rhizomedb.entity
import fleet.common.topology.ServiceEntity

/**
 * Looks up the container entity that references this service; null when the service has no
 * registered implementation.
 */
val ServiceEntity.impl: Implementation? get() = entity(ImplementationContainer.Companion.serviceAttr, this)?.impl
/**
 * Null when the implementation is not an Instance.
 */
val Implementation.instance: Implementation.Instance<*>? get() = this as? Implementation.Instance<*>
