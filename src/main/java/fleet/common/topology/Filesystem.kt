/*
 * Presents a service provider as a filesystem, delegating FsApi calls to its FsApi service and
 * exposing host, watch and metadata through required specs. The companion builds instances and
 * finds them by host, either as a query or as a single lookup.
 */
package fleet.common.topology

import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.FsInfo
import fleet.api.HostId
import fleet.api.Os
import fleet.api.Root
import fleet.api.WatchApi
import fleet.kernel.rete.Query
import fleet.kernel.rete.filter

class Filesystem private constructor(override val provider: ServiceProviderEntity,
                                     fsService: Service<FsApi>) : Provider(), FsApi by fsService.api {
  /**
   * The `!!` makes construction throw when the provider has no FsApi service.
   */
  companion object : Contract<Filesystem>({ Filesystem(it, it.service(FsApi)!!) }) {
    private val FsApiSpec = requires(FsApi)
    private val WatchApiSpec = requires(WatchApi)
    private val ServingHostSpec = requires(servingHostKey)

    fun query(hostId: HostId): Query<Filesystem> = Filesystem.each().filter { it.hostId == hostId }

    // The filesystem served by the given host, or null; more than one match is an error.
    fun lookup(hostId: HostId): Filesystem? {
      var match: Filesystem? = null
      var found = false
      for (filesystem in Filesystem.all()) {
        if (filesystem.hostId == hostId) {
          // A second match for the host throws rather than silently returning the first.
          if (found) {
            throw IllegalArgumentException("Collection contains more than one matching element: $match, $filesystem")
          }
          match = filesystem
          found = true
        }
      }
      return match
    }
  }

  val hostId: HostId by ServingHostSpec
  val watch: WatchApi by WatchApiSpec.api
  /**
   * Each access re-reads the metadata, and a meta that is not FsInfo throws ClassCastException.
   */
  val os: Os get() = (get(this, FsApiSpec).meta as FsInfo).os
  val roots: List<Root> get() = (get(this, FsApiSpec).meta as FsInfo).roots
  val caseSensitivity: Boolean get() = (get(this, FsApiSpec).meta as FsInfo).caseSensitivity
  /**
   * The home path is paired with this filesystem's host.
   */
  val userHome: FileAddress? get() = (get(this, FsApiSpec).meta as FsInfo).userHome?.let { FileAddress(hostId, it) }

  /**
   * Equality and hashing depend only on the provider.
   */
  override fun equals(other: Any?) = other is Filesystem && provider == other.provider

  override fun hashCode() = provider.hashCode()

  override fun toString() = "Filesystem#${provider.eid}"
}
