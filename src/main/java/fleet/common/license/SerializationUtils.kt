/*
 * Turns license-server surrogates into LicenseData and ProductData, then expands LicenseData into
 * ProductLicense values. toProductData parses product date strings with one fixed pattern.
 * toLicenses then makes one ProductLicense per product, turning product dates into calendar dates
 * in the system time zone.
 */
package fleet.common.license

import com.jetbrains.ls.data.LicenseData
import com.jetbrains.ls.data.ProductData
import java.text.SimpleDateFormat
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toKotlinInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Numeric year, month and day separated by dashes; hours and zone are absent from the input.
 */
private const val LICENSE_SERVER_DATE_FORMAT = "yyyy-MM-dd"

/**
 * License-level fields are copied into every entry. An empty products list gives an empty result,
 * and a null entry throws NullPointerException.
 */
internal fun LicenseData.toLicenses(): List<ProductLicense> {
    val licenseData = this
    return products.map { licenseProduct ->
        ProductLicense(
            licenseId = licenseData.licenseId,
            licenseeName = licenseData.licenseeName,
            assigneeName = licenseData.assigneeName,
            assigneeEmail = licenseData.assigneeEmail,
            licenseRestriction = licenseData.licenseRestriction,
            checkConcurrentUse = licenseData.checkConcurrentUse,
            metadata = licenseData.metadata,
            hash = licenseData.hash,
            gracePeriodDays = licenseData.gracePeriodDays,
            autoProlongated = licenseData.autoProlongated,
            trial = licenseData.trial,
            aiAllowed = licenseData.aiAllowed,
            licenseProduct = licenseProduct!!.toLicenseProduct()
        )
    }
}

/**
 * Dates pass through java.time.Instant to LocalDate, so the calendar day can shift with the
 * machine's default zone. Null dates stay null.
 */
private fun ProductData.toLicenseProduct(): LicenseProduct {
    return LicenseProduct(
        code = code,
        fallbackDate = fallbackDate?.toInstant()?.toKotlinInstant()?.toLocalDateTime(TimeZone.currentSystemDefault())?.date,
        paidUpTo = paidUpTo?.toInstant()?.toKotlinInstant()?.toLocalDateTime(TimeZone.currentSystemDefault())?.date,
        extended = extended,
        properties = properties
    )
}

internal fun LicenseDataSurrogate.toLicenseData(): LicenseData {
    val licenseData = this
    // Arguments are positional, so their order must match the LicenseData constructor.
    return LicenseData(
        licenseData.licenseId,
        licenseData.licenseeName,
        licenseData.licenseeType,
        licenseData.assigneeName,
        licenseData.assigneeEmail,
        licenseData.licenseRestriction,
        licenseData.checkConcurrentUse,
        licenseData.autoProlongated,
        licenseData.products,
        licenseData.hash,
        licenseData.gracePeriodDays,
        licenseData.metadata,
        licenseData.trial,
        licenseData.aiAllowed
    )
}

internal fun ProductDataSurrogate.toProductData(): ProductData {
    // One formatter is shared by both dates of this product.
    val format = SimpleDateFormat(LICENSE_SERVER_DATE_FORMAT)
    return ProductData(
        code,
        fallbackDate?.let { date -> format.parse(date) },
        paidUpTo?.let { date -> format.parse(date) },
        extended,
        properties,
    )
}
