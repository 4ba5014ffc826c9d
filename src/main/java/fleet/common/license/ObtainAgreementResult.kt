/*
 * Forwards the agreement request's product, file, version, license, user and consent fields, plus
 * the result of X_3() and two fixed arguments, to one call and returns its response unchanged.
 */
package fleet.common.license

import com.jetbrains.X.l.X5
import com.jetbrains.ls.responses.ObtainAgreementResponse

public suspend fun LicenseClientHolder.obtainAgreementResult(request: ObtainAgreementRequest): ObtainAgreementResponse {
  return X5.X(
    request.productCode,
    request.fileName,
    request.existingVersion,
    request.licenseId,
    request.userId,
    request.consentOptions,
    X_3(),
    0x3A7C51E2D04BL,
    false
  )
}
