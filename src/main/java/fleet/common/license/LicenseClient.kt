/*
 * Reads the LicenseClient stored in a coroutine context, throwing IllegalArgumentException when
 * none was installed.
 */
package fleet.common.license

import kotlin.coroutines.CoroutineContext

internal val CoroutineContext.licenseClient: LicenseClient
    get() = this[LicenseClientContextElement]?.licenseClient
        ?: throw IllegalArgumentException("no license client found in context")
