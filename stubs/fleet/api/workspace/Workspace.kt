// Stand-in for the outside library fleet.api.workspace: only the members this module calls.
package fleet.api.workspace

import fleet.rpc.RemoteApi
import fleet.rpc.core.InstanceId

interface LogCollector : RemoteApi<Unit>

val LOG_COLLECTOR_SERVICE_ID: InstanceId = InstanceId("logCollector")
