// Stand-in for the outside library com.jetbrains.ls.requests: only the members this module calls.
package com.jetbrains.ls.requests

sealed class LicenseServerRequest(val timestamp: Long, val productCode: String, val environment: List<String?>)

class ObtainAgreementRequest(
  timestamp: Long, productCode: String, e1: String?, e2: String?, e3: String?, e4: String?, e5: String?,
  val token: String, val version: String, val licenseId: String?, val userId: String?, val consentOptions: String?,
  val holderId: Long, val accepted: Boolean,
) : LicenseServerRequest(timestamp, productCode, listOf(e1, e2, e3, e4, e5))

class ObtainLicenseRequest(
  timestamp: Long, productCode: String, e1: String?, e2: String?, e3: String?, e4: String?, e5: String?,
  val token: String, val edition: String, val version: Int, val buildDate: Long, val seats: Int,
) : LicenseServerRequest(timestamp, productCode, listOf(e1, e2, e3, e4, e5))

class ObtainTrialRequest(
  timestamp: Long, val token: String, productCode: String, e1: String?, e2: String?, e3: String?, e4: String?, e5: String?,
  val edition: String, val version: Int, val buildDate: Long, val products: List<*>?, val region: String?,
) : LicenseServerRequest(timestamp, productCode, listOf(e1, e2, e3, e4, e5))

class ObtainAnonTrialRequest(
  timestamp: Long, productCode: String, e1: String?, e2: String?, e3: String?, e4: String?, e5: String?,
  val edition: String, val version: Int, val buildDate: Long,
) : LicenseServerRequest(timestamp, productCode, listOf(e1, e2, e3, e4, e5))
