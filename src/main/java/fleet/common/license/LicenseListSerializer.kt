/*
 * Decodes a list of ProductLicense by first reading a LicenseDataSurrogate.
 */
package fleet.common.license

import fleet.util.serialization.DataSerializer

object LicenseListSerializer : DataSerializer<List<ProductLicense>, LicenseDataSurrogate>(
    LicenseDataSurrogate.serializer()
) {
    /**
     * The conversion takes two steps: the surrogate becomes license data, which then becomes the
     * list.
     */
    override fun fromData(data: LicenseDataSurrogate): List<ProductLicense> = data.toLicenseData().toLicenses()
    override fun toData(value: List<ProductLicense>): LicenseDataSurrogate = error("not implemented")
}
