package fleet.common.license

import kotlin.time.TimeSource

sealed class BaseLicenseRequest {
  data class AnonymousTrialLicenseRequest(
    val productCode: String,
    val shipVersion: Int,
    val edition: String,
    val buildDateEpochMillis: Long,
  ) : BaseLicenseRequest()
}

sealed class LicensesResult {
  /**
   * Both results carry the request, so a result can be matched to what was asked.
   */
  data class Error(val request: BaseLicenseRequest, val error: LicenseError) : LicensesResult()
  /**
   * Single licenses may fail even when the request as a whole returned Licenses.
   */
  data class Licenses(val request: BaseLicenseRequest, val licenses: Set<LicenseResult>) : LicensesResult()
}

sealed class LicenseResult {
  data class License(val licenses: Set<ProductLicense>) : LicenseResult()
  data class Error(val error: LicenseError) : LicenseResult()
}

sealed class LicenseError {
  data class Unknown(val cause: Throwable) : LicenseError()
  data object NoAssetInResponse : LicenseError()
  data class FailedToDecodeAsset(val data: String, val error: Throwable) : LicenseError()
}

internal class CacheValue(val result: LicensesResult, val cacheable: Boolean) {
  /**
   * The monotonic mark is taken at construction, so the entry's age is unaffected by changes to
   * the wall clock.
   */
  val created = TimeSource.Monotonic.markNow()
}

interface LicenseClient {
  suspend fun getLicenses(request: BaseLicenseRequest): LicensesResult
}

interface LicenseClientHolder {
  fun X_3(): Long
}
