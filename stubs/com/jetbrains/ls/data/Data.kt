// Stand-in for the outside library com.jetbrains.ls.data: only the members this module calls.
package com.jetbrains.ls.data

import java.util.Date

class LicenseData(
  val licenseId: String,
  val licenseeName: String?,
  val licenseeType: String?,
  val assigneeName: String?,
  val assigneeEmail: String?,
  val licenseRestriction: String?,
  val checkConcurrentUse: Boolean,
  val autoProlongated: Boolean,
  val products: List<ProductData?>,
  val hash: String?,
  val gracePeriodDays: Int,
  val metadata: String?,
  val trial: Boolean,
  val aiAllowed: Boolean,
)

class ProductData(
  val code: String,
  val fallbackDate: Date?,
  val paidUpTo: Date?,
  val extended: Boolean,
  val properties: Map<String, String>?,
)
