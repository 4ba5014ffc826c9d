package fleet.common.topology.impl

import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.core.InstanceId
import fleet.util.UID

/**
 * The API of a service: the local object when it is implemented in this process, else a proxy addressed by
 * [route] and [instanceId]. No RPC connection exists here, so calls on a remote service fail.
 */
@Suppress("UNCHECKED_CAST")
fun <A : RemoteApi<*>> contextualRpcProxy(descriptor: RemoteApiDescriptor<A>, route: UID, instanceId: InstanceId, impl: Implementation?): A =
  when (impl) {
    is Implementation.Instance<*> -> impl.impl as A
    is Implementation.Proxy -> impl.serviceProxy.proxy(descriptor, impl.invocationHandlerFactory.handler(ProxyClosure(route, instanceId)))
    // With no implementation, every call on the returned proxy throws IllegalStateException naming
    // the route, method and instance.
    null -> ServiceProxy.proxy(descriptor) { _, method, _ ->
      throw IllegalStateException("No RPC connection to $route for ${method.name} of $instanceId")
    }
  }
