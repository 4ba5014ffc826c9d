// Stand-in for the outside library fleet.net: only the members this module calls.
package fleet.net

sealed class HttpProxyConfiguration {
  data object Direct : HttpProxyConfiguration()
  data class Static(val host: String, val port: Int, val nonProxyHosts: List<String> = emptyList()) : HttpProxyConfiguration()
  data class Pac(val url: String) : HttpProxyConfiguration()
}
