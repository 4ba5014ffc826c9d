package fleet.common.license

import com.jetbrains.ls.data.LicenseData
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class LicenseDataTest {
  private val json = createLicenseJson()

  @Test
  fun `licence JSON decodes into one ProductLicense per product`() {
    // Decoding succeeds despite "unknown", so this Json ignores unknown keys. The second product
    // gives only its code, and its other fields take null or false.
    val text = """{"licenseId":"L1","licenseeName":"Ann","assigneeEmail":"a@x","gracePeriodDays":7,"trial":true,
      "unknown":1,"products":[{"code":"P1","paidUpTo":"2024-03-07","fallbackDate":"2023-12-31","extended":true,
      "properties":{"k":"v"}},{"code":"P2"}]}"""
    // Every product copies the shared licence fields. The constructor order is code, fallbackDate,
    // paidUpTo, so 2023-12-31 is the fallback date.
    val base = ProductLicense("L1", "Ann", null, "a@x", null, false, null, null, 7, false, true, false,
      LicenseProduct("P1", LocalDate(2023, 12, 31), LocalDate(2024, 3, 7), true, mapOf("k" to "v")))
    assertEquals(
      listOf(base, base.copy(licenseProduct = LicenseProduct("P2", null, null, false, null))),
      json.decodeFromString(LicenseListSerializer, text),
    )
    // A licence without products yields no ProductLicense at all.
    assertEquals(emptyList(), json.decodeFromString(LicenseListSerializer, """{"licenseId":"L2"}"""))
    // Through the list serializer a non-ISO date fails with java.text.ParseException. The product
    // serializer below throws DateTimeParseException instead.
    assertFailsWith<java.text.ParseException> {
      json.decodeFromString(LicenseListSerializer, """{"licenseId":"L3","products":[{"code":"P","paidUpTo":"07.03.2024"}]}""")
    }
  }

  @Test
  fun `encoding is refused and a null product throws`() {
    // Both serializers are decode-only, and encoding throws "not implemented".
    assertEquals("not implemented", assertFailsWith<IllegalStateException> { json.encodeToString(LicenseListSerializer, emptyList()) }.message)
    val surrogate = json.decodeFromString(LicenseDataSurrogate.serializer(), """{"licenseId":"L","products":[{"code":"P"}]}""")
    assertEquals("not implemented", assertFailsWith<IllegalStateException> { json.encodeToString(LicenseDataSurrogate.serializer(), surrogate) }.message)
    // A null entry in products is not skipped; converting it throws.
    assertFailsWith<NullPointerException> {
      LicenseData("L", null, null, null, null, null, false, false, listOf(null), null, 0, null, false, false).toLicenses()
    }
  }

  @Test
  fun `licence dates are yyyy-MM-dd and nothing else`() {
    val p = LicenseProduct("P", LocalDate(2024, 3, 7), null, false, null)
    val text = Json.encodeToString(LicenseProduct.serializer(), p)
    assertEquals("""{"code":"P","fallbackDate":"2024-03-07","paidUpTo":null,"extended":false,"properties":null}""", text)
    assertEquals(p, Json.decodeFromString(LicenseProduct.serializer(), text))
    // Single-digit month and day, a time suffix and dotted order are all rejected.
    for (bad in listOf("2024-3-7", "2024-03-07T00:00", "07.03.2024")) {
      assertFailsWith<java.time.format.DateTimeParseException> {
        Json.decodeFromString(LicenseProduct.serializer(), text.replace("2024-03-07", bad))
      }
    }
  }
}
