/*
 * Fetches licenses asynchronously in the supervisor scope, applying any proxy configuration first,
 * and wraps the result as a cache value.
 */
package fleet.common.license

import fleet.multiplatform.shims.multiplatformIO
import fleet.multiplatform.shims.runInterruptible
import fleet.net.HttpProxyConfiguration

import kotlin.Lazy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal class GetOrFetchNewValue(private val supervisor: CoroutineScope,
                                 private val proxyDelegate: Lazy<Deferred<HttpProxyConfiguration?>?>,
                                 private val fetcher: () -> LicensesResult,
                                 private val key: BaseLicenseRequest) : (BaseLicenseRequest) -> Deferred<CacheValue> {
  override fun invoke(it: BaseLicenseRequest): Deferred<CacheValue> = supervisor.async {
    // Waits for the lazily built proxy configuration and installs it before fetching; a null lazy
    // result passes null.
    FleetHttpProxyDiscoveryService.setHttpProxyConfiguration(proxyDelegate.value?.await())
    runInterruptible(Dispatchers.multiplatformIO) {
      if(licenseLogger().isDebugEnabled) licenseLogger().debug("License not found in cache for key '$key', will query License server...")
      // An error result still becomes a cache value, with its second flag false; other results set
      // it true.
      fetcher().let {
        CacheValue(it, it !is LicensesResult.Error)
      }
    }
  }
}
