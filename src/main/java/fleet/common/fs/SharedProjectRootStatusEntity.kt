/*
 * Stores the status a service provider reports for a shared project root as a durable database
 * entity. It also exposes the API instances that the status lists, when it lists any.
 */
package fleet.common.fs

import com.jetbrains.rhizomedb.Entity
import fleet.api.ProjectRootStatus
import fleet.api.topology.ApiFqn
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.DurableEntityType
import fleet.rpc.core.InstanceId

data class SharedProjectRootStatusEntity(override val eid: Int) : Entity {
    companion object : DurableEntityType<SharedProjectRootStatusEntity>(
        SharedProjectRootStatusEntity::class,
        ::SharedProjectRootStatusEntity
    ) {
        val RootAttr = requiredRef<SharedProjectRootEntity>("root")
        val ProviderAttr = requiredRef<ServiceProviderEntity>("provider")
        val StatusAttr = requiredValue("status2", ProjectRootStatus.serializer())
    }

    val root: SharedProjectRootEntity by RootAttr
    val provider: ServiceProviderEntity by ProviderAttr
    val status: ProjectRootStatus by StatusAttr

    /**
     * Reads the API map from a Ready status first, then from a Configuring one. Any other status
     * gives null.
     */
    fun getReadyApis(): Map<ApiFqn, InstanceId>? =
        (status as? ProjectRootStatus.Ready)?.apis
            ?: (status as? ProjectRootStatus.Configuring)?.apis
}
