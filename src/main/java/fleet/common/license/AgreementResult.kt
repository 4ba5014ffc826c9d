/*
 * Holds an agreement outcome: either agreement data with nullable text fields, or a failure.
 */
package fleet.common.license

sealed interface AgreementResult {
  data class Agreement(
    val content: String?,
    val consentOptions: String?,
    val fileName: String
  ) : AgreementResult

  data class Error(val exception: Throwable) : AgreementResult
}
