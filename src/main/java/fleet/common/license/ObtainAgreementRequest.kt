/*
 * Immutable request value holding six strings; license, user and consent fields may be null.
 */
package fleet.common.license

data class ObtainAgreementRequest(
    val productCode: String,
    val fileName: String,
    val existingVersion: String,
    val licenseId: String?,
    val userId: String?,
    val consentOptions: String?
)
