/*
 * Carries a LicenseClient inside a coroutine context under one shared key.
 */
package fleet.common.license

import kotlin.coroutines.CoroutineContext

internal data class LicenseClientContextElement(
    val licenseClient: LicenseClient
) : CoroutineContext.Element {
    /**
     * Since every instance uses the companion as its key, adding another element replaces the
     * earlier one.
     */
    override val key: CoroutineContext.Key<*>
        get() = Companion

    companion object : CoroutineContext.Key<LicenseClientContextElement>
}
