package fleet.common.license

import com.jetbrains.X.l.R
import com.jetbrains.X.l.m
import fleet.net.HttpProxyConfiguration

class FleetMachineIdProvider : R {
  companion object {
    /**
     * Volatile makes a mapper set on one thread visible to readers on other threads.
     */
    @Volatile
    internal var mapper: (suspend (String) -> String)? = null

    fun setRegionUrlMapper(m: suspend (String) -> String) {
      mapper = m
    }
  }
}

class FleetHttpProxyDiscoveryService : m {
  companion object {
    @Volatile
    internal var proxy: HttpProxyConfiguration? = null

    /**
     * Passing null clears the stored configuration.
     */
    fun setHttpProxyConfiguration(c: HttpProxyConfiguration?) {
      proxy = c
    }
  }
}
