/*
 * Fetches an anonymous trial license as a no-argument function: it passes the request's product,
 * version, edition and build date to one call, then either decodes the returned asset into
 * licenses or reports an error.
 */
package fleet.common.license

import com.jetbrains.X.l.X5
import com.jetbrains.ls.responses.ResponseCode

internal class AnonymousTrialLicenseAction(private val request: BaseLicenseRequest.AnonymousTrialLicenseRequest, private val productCode: String) : () -> LicensesResult {
  override fun invoke(): LicensesResult {
    val logger = licenseLogger()
    if(logger.isDebugEnabled) logger.debug("Fetching anonymous trial license '$productCode'...")
    val response = X5.X(request.productCode, 0x1F6D2A94C3B5L, request.shipVersion, request.edition, request.buildDateEpochMillis)
    // Any response code other than OK becomes LicenseError.Unknown carrying the response message,
    // so callers cannot tell failure kinds apart.
    if(response.responseCode != ResponseCode.OK) {
      return LicensesResult.Error(request, LicenseError.Unknown(IllegalStateException(response.message)))
    }
    return response.asset.decodeLicenses(request)
  }
}
