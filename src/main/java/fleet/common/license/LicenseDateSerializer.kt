/*
 * Converts kotlinx-datetime LocalDate values to and from year-month-day text, going through
 * java.time for both formatting and parsing.
 */
package fleet.common.license

import java.time.format.DateTimeFormatter
import kotlinx.datetime.LocalDate
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.toKotlinLocalDate
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object LicenseDateSerializer : KSerializer<LocalDate> {
    /**
     * Declared as a primitive string, so the date is encoded as one plain text value.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("kotlinx.datetime.LocalDate.LicenseDate", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: LocalDate) {
        // The date is converted to java.time so the shared formatter can render it, with month and
        // day zero-padded to two digits.
        encoder.encodeString(value.toJavaLocalDate().format(formatter))
    }

    /**
     * Text that does not match the pattern makes java.time throw a DateTimeParseException.
     */
    override fun deserialize(decoder: Decoder): LocalDate =
        java.time.LocalDate.parse(decoder.decodeString(), formatter).toKotlinLocalDate()

    private val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
}
