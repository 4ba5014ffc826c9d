package fleet.common.license

import com.jetbrains.ls.data.ProductData
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

@Serializable
data class ProductLicense(
  val licenseId: String,
  val licenseeName: String?,
  val assigneeName: String?,
  val assigneeEmail: String?,
  val licenseRestriction: String?,
  val checkConcurrentUse: Boolean,
  val metadata: String?,
  val hash: String?,
  val gracePeriodDays: Int,
  val autoProlongated: Boolean,
  val trial: Boolean,
  val aiAllowed: Boolean,
  val licenseProduct: LicenseProduct,
)

@Serializable
data class LicenseProduct(
  val code: String,
  @Serializable(with = LicenseDateSerializer::class) val fallbackDate: LocalDate?,
  @Serializable(with = LicenseDateSerializer::class) val paidUpTo: LocalDate?,
  val extended: Boolean,
  val properties: Map<String, String>?,
)

/**
 * Only licenseId is required. Every other field has a default, so it may be missing from the
 * input.
 */
@Serializable
data class LicenseDataSurrogate(
  val licenseId: String,
  val licenseeName: String? = null,
  val licenseeType: String? = null,
  val assigneeName: String? = null,
  val assigneeEmail: String? = null,
  val licenseRestriction: String? = null,
  val checkConcurrentUse: Boolean = false,
  val autoProlongated: Boolean = false,
  @Serializable(with = ProductDataSerializer::class) val products: List<ProductData> = emptyList(),
  val hash: String? = null,
  val gracePeriodDays: Int = 0,
  val metadata: String? = null,
  val trial: Boolean = false,
  val aiAllowed: Boolean = false,
)

/**
 * Dates stay raw strings here, unlike LicenseProduct, which parses them into LocalDate.
 */
@Serializable
internal data class ProductDataSurrogate(
  val code: String,
  val fallbackDate: String? = null,
  val paidUpTo: String? = null,
  val extended: Boolean = false,
  val properties: Map<String, String>? = null,
)
