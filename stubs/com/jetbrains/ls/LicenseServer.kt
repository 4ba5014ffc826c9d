// Stand-in for the outside library com.jetbrains.ls: only the members this module calls.
package com.jetbrains.ls

import com.jetbrains.ls.requests.*
import com.jetbrains.ls.responses.*

/** The licence server as seen from here: there is none, so every request is refused. Nothing is ever granted. */
object LicenseServer {
  @JvmStatic
  fun handle(request: Any): Any {
    val code = ResponseCode.REFUSED
    fun msg(r: LicenseServerRequest) = "No licence server is available: ${r::class.simpleName} for '${r.productCode}' refused"
    return when (request) {
      is ObtainAgreementRequest -> ObtainAgreementResponse(code, msg(request))
      is ObtainLicenseRequest -> ObtainLicenseResponse(code, msg(request))
      is ObtainTrialRequest -> ObtainTrialResponse(code, msg(request))
      is ObtainAnonTrialRequest -> ObtainAnonTrialResponse(code, msg(request))
      else -> throw IllegalArgumentException("Not a licence-server request: ${request::class.java.name}")
    }
  }
}
