package fleet.common.license

import com.jetbrains.X.l.X5
import com.jetbrains.ls.responses.EncodedAsset
import com.jetbrains.ls.responses.ResponseCode
import fleet.common.started
import fleet.net.HttpProxyConfiguration
import fleet.util.async.use
import kotlinx.coroutines.withContext
import java.util.Base64
import kotlin.coroutines.coroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue

class LicenseClientTest {
  private val req = BaseLicenseRequest.AnonymousTrialLicenseRequest("PC", 100020003, "ed", 0L)

  /**
   * Unwraps a refusal. The result must be an Error for this same request, holding
   * LicenseError.Unknown around an IllegalStateException. Any other shape fails the test.
   */
  private fun refusal(r: LicensesResult): IllegalStateException {
    val e = assertIs<LicensesResult.Error>(r)
    assertEquals(req, e.request)
    return assertIs<IllegalStateException>(assertIs<LicenseError.Unknown>(e.error).cause)
  }

  @Test
  fun `an anonymous trial request is refused by the server and the refusal is not cached`() = started {
    // The mapper is checked by identity below, so the client must install this exact lambda.
    val mapper: suspend (String) -> String = { it }
    val (a, b) = licenseClient(mapper, null).use { c -> c.getLicenses(req) to c.getLicenses(req) }
    assertSame(mapper, FleetMachineIdProvider.mapper)
    val server = X5.X(req.productCode, 1L, req.shipVersion, req.edition, req.buildDateEpochMillis)
    // The request must be refused: the reply code is not OK. Its message becomes the message of
    // the wrapped exception.
    assertNotEquals(ResponseCode.OK, server.responseCode)
    assertEquals(server.message, refusal(a).message)
    // Each call produces a distinct exception, so a refusal is never cached between requests.
    assertNotSame(refusal(a), refusal(b))
  }

  @Test
  fun `the proxy is awaited and installed before the request, and the client is found in the context`() = started {
    // Outside a LicenseClientContextElement, the lookup throws rather than returning null.
    assertFailsWith<IllegalArgumentException> { coroutineContext.licenseClient }
    licenseClient({ it }, { HttpProxyConfiguration.Pac("http://proxy.test/pac") }).use { c ->
      refusal(c.getLicenses(req))
      // The proxy lambda has already been awaited and its PAC configuration installed by the time
      // the first request returns.
      assertEquals(HttpProxyConfiguration.Pac("http://proxy.test/pac"), FleetHttpProxyDiscoveryService.proxy)
      assertSame(c, withContext(LicenseClientContextElement(c)) { coroutineContext.licenseClient })
    }
  }

  @Test
  fun `the agreement request returns the server's refusal`() = started {
    val holder = object : LicenseClientHolder {
      override fun X_3() = 7L
    }
    val r = holder.obtainAgreementResult(ObtainAgreementRequest("PC", "eula.html", "1.0", null, "u", null))
    assertNotEquals(ResponseCode.OK, r.responseCode)
    assertTrue("'PC'" in r.message)
  }

  @Test
  fun `assets fail closed`() {
    // A missing asset is an Error for the whole request, not an empty license list.
    assertEquals(LicensesResult.Error(req, LicenseError.NoAssetInResponse), null.decodeLicenses(req))
    // Each malformed key still yields Licenses, holding one Error that keeps the raw Base64 data.
    // For example, "a-b-c" splits into 3 dash-separated parts where 4 are required.
    for ((key, message) in listOf(
      "" to "no license key found in asset",
      "a-b-c" to "failed to decode license, found 3 parts instead of 4",
      "a-b-c-d" to "failed to decode license JWT",
    )) {
      val data = Base64.getEncoder().encodeToString(key.toByteArray())
      val r = assertIs<LicensesResult.Licenses>(EncodedAsset(data).decodeLicenses(req))
      assertEquals(req, r.request)
      val e = assertIs<LicenseError.FailedToDecodeAsset>(assertIs<LicenseResult.Error>(r.licenses.single()).error)
      assertEquals(data, e.data)
      assertEquals(message, e.error.message)
    }
  }
}
