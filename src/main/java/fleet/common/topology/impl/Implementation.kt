/*
 * Describes how a remote API is served: either by a local implementation object with its
 * descriptor and callee coroutine scope, or by a proxy.
 */
package fleet.common.topology.impl

import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.client.proxy.ServiceProxy
import kotlinx.coroutines.CoroutineScope

/**
 * Sealed, so a when over it covers exactly these two cases.
 */
sealed interface Implementation {
  /**
   * The shared type parameter makes the descriptor match the implementation's API type.
   */
  data class Instance<A : RemoteApi<*>>(
    val impl: A,
    val remoteApiDescriptor: RemoteApiDescriptor<A>,
    val calleeScope: CoroutineScope,
  ) : Implementation

  data class Proxy(
    val invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>,
    val serviceProxy: ServiceProxy,
  ) : Implementation
}
