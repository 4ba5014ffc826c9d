// Stand-in for the outside library fleet.rpc.client.proxy: only the members this module calls.
package fleet.rpc.client.proxy

import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.core.InstanceId
import fleet.util.UID
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

/** What a proxy call is addressed to. */
data class ProxyClosure(val route: UID, val instanceId: InstanceId)

fun interface InvocationHandlerFactory<C> {
  fun handler(closure: C): InvocationHandler
}

interface ServiceProxy {
  fun <A : RemoteApi<*>> proxy(descriptor: RemoteApiDescriptor<A>, handler: InvocationHandler): A

  /** Builds a java.lang.reflect.Proxy of the API interface. */
  companion object Reflective : ServiceProxy {
    override fun <A : RemoteApi<*>> proxy(descriptor: RemoteApiDescriptor<A>, handler: InvocationHandler): A {
      val type = descriptor.apiClass.java
      return type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type), handler))
    }
  }
}
