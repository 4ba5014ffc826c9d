// Stand-in for the outside library com.jetbrains.ls.responses: only the members this module calls.
package com.jetbrains.ls.responses

import java.util.Base64

enum class ResponseCode { OK, REFUSED, ERROR }

sealed class LicenseServerResponse(val responseCode: ResponseCode, val message: String)

class ObtainAgreementResponse(responseCode: ResponseCode, message: String) : LicenseServerResponse(responseCode, message)
class ObtainLicenseResponse(responseCode: ResponseCode, message: String) : LicenseServerResponse(responseCode, message)
class ObtainTrialResponse(responseCode: ResponseCode, message: String) : LicenseServerResponse(responseCode, message)
class ObtainAnonTrialResponse(responseCode: ResponseCode, message: String, val asset: EncodedAsset? = null) :
  LicenseServerResponse(responseCode, message)

/** An asset as the server sends it: Base64 of its UTF-8 text, which is the licence key. */
class EncodedAsset(val data: String) {
  class Decoded(val licenseKey: String?)

  fun decode(): Decoded = Decoded(String(Base64.getDecoder().decode(data), Charsets.UTF_8).trim().ifEmpty { null })
}
