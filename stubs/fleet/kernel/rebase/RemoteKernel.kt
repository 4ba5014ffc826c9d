// Stand-in for the outside library fleet.kernel.rebase: only the members this module calls.
package fleet.kernel.rebase

import fleet.rpc.core.InstanceId

interface RemoteKernel

val REMOTE_KERNEL_SERVICE_ID: InstanceId = InstanceId("fleet.kernel.rebase.RemoteKernel")
