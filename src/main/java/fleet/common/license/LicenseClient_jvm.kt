/*
 * Builds a LicenseClient that answers license requests through a shared cache of in-flight or
 * finished fetches, then turns returned encoded assets into license sets. licenseClient registers
 * the region URL mapper, creates the cache and, inside a supervised scope, hands the consumer a
 * handler from licenseRequestHandler. Each request maps to one fetch action whose Deferred is
 * stored, so concurrent callers await the same fetch, while failed, expired or non-cacheable
 * entries are removed. Decoding splits an asset's license key, decodes its token to JSON and
 * parses it into licenses, turning any failure into an error result.
 */
package fleet.common.license

import com.jetbrains.X.X.z
import com.jetbrains.X.l.Xb
import com.jetbrains.ls.responses.EncodedAsset
import fleet.net.HttpProxyConfiguration
import fleet.util.async.Resource
import fleet.util.async.onContext
import fleet.util.async.resource
import fleet.util.async.withSupervisor
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.hours

private val logger by lazy { createLicenseLogger() }

private val licenseJson by lazy { createLicenseJson() }


fun licenseClient(
  regionUrlMapper: suspend (String) -> String,
  proxyProvider: (suspend CoroutineScope.() -> HttpProxyConfiguration)?,
): Resource<LicenseClient> {
  logger.debug("Creating a license client...")
  FleetMachineIdProvider.setRegionUrlMapper(regionUrlMapper)
  // Created outside the resource block, so the same map is passed to every handler this Resource
  // produces.
  val licensesCache =
    ConcurrentHashMap<BaseLicenseRequest, Deferred<CacheValue>>()

  return resource { consumer ->
    withSupervisor { supervisorScope ->
      consumer(licenseRequestHandler(supervisorScope, proxyProvider, licensesCache))
    }
  }.onContext(CoroutineName("licenseClient"))
}

/**
 * Cacheable results older than this are dropped and fetched again.
 */
private val licenseCacheKeyExpiration = 1.hours

internal fun licenseLogger() = logger

internal fun licenseRequestHandler(
  supervisor: CoroutineScope,
  proxyProvider: (suspend CoroutineScope.() -> HttpProxyConfiguration)?,
  cache: ConcurrentHashMap<BaseLicenseRequest, Deferred<CacheValue>>,
): LicenseClient {
  // Evaluated at most once and started in the supervisor scope, so all requests share one proxy
  // lookup; it is null when no provider is given.
  val proxyDelegate = lazy { proxyProvider?.let { supervisor.async { it(this) } } }
  return object : LicenseClient {
    override suspend fun getLicenses(request: BaseLicenseRequest): LicensesResult {
      val fetcher = when (request) {
        is BaseLicenseRequest.AnonymousTrialLicenseRequest -> AnonymousTrialLicenseAction(request, request.productCode)
      }
      // computeIfAbsent makes concurrent callers with an equal request share one Deferred, so only
      // one fetch per key is stored at a time.
      val entry = cache.computeIfAbsent(request, GetOrFetchNewValue(supervisor, proxyDelegate, fetcher, request))
      val value = try {
        entry.await()
      } catch (e: Throwable) {
        // The two-argument remove drops only this exact entry, so a newer entry stored by another
        // caller meanwhile survives.
        cache.remove(request, entry)
        throw e
      }
      // For example, a cacheable value created 30 minutes ago is served from the cache; at 61
      // minutes it is removed and fetched again below.
      if (value.cacheable && value.created.elapsedNow() < licenseCacheKeyExpiration) return value.result
      cache.remove(request, entry)
      // A non-cacheable result is still returned to its waiting callers but is never served from
      // the cache again.
      return if (value.cacheable) getLicenses(request) else value.result
    }
  }
}

private fun decodeLicenses(assets: Collection<EncodedAsset>, request: BaseLicenseRequest): LicensesResult {
  // An empty asset list yields an error rather than an empty license set.
  if (assets.isEmpty()) return LicensesResult.Error(request, LicenseError.NoAssetInResponse)

  val results = assets.mapNotNull(::decodeAsset)
  // Undecodable assets contribute error entries rather than being dropped, and toSet collapses
  // equal results.
  val licenses = results.toSet()

  return LicensesResult.Licenses(request, licenses)
}

internal fun EncodedAsset?.decodeLicenses(request: BaseLicenseRequest): LicensesResult = decodeLicenses(listOfNotNull(this), request)

private fun decodeAsset(asset: EncodedAsset): LicenseResult?
  = runCatching(asset::decode)
  .mapCatching { licenseString -> requireNotNull(licenseString.licenseKey) { "no license key found in asset" } }
  .mapCatching { licenseKey -> checkNotNull(decodeLicenseJwt(licenseKeyPayload(licenseKey))) { "failed to decode license JWT" } }
  .mapCatching { rawLicense ->
    if (logger.isDebugEnabled) {
      logger.debug("Got raw decoded license from asset:\n$rawLicense")
    }

    val licenses = licenseJson.decodeFromString(LicenseListSerializer, rawLicense).toSet()
    LicenseResult.License(licenses)
  }
  .getOrElse { error -> LicenseResult.Error(LicenseError.FailedToDecodeAsset(asset.data, error)) }


/**
 * Answers with an asset's license key contents. A license key from asset has
 * four parts separated by HYPHEN-MINUS character. The first part is dropped
 * and the rest is the JSON Web Token.
 */
private fun licenseKeyPayload(licenseKey: String): String {
  val parts = licenseKey.split(licenseKeySeparator)

  // A key with any other number of hyphen-separated parts throws here, which decodeAsset reports
  // as FailedToDecodeAsset.
  check(parts.size == 4) {
    "failed to decode license, found ${parts.size} parts instead of 4"
  }

  return parts.subList(1, parts.size).joinToString(licenseKeySeparator)
}

private const val licenseKeySeparator = "-"

// Decodes the license JWT payload; null when it cannot be decoded.
private fun decodeLicenseJwt(jwt: String): String? =
  (z.X(0x45C772F9130CL, null).X(0.toChar(), 0x5F29.toChar(), Xb.X(jwt), -0x47824BBE) as? Xb)
    ?.X() as? String

// This is a sanity check more than a validation: if an unexpected version comes, we just fail.
private fun parseVersion(version: String): Int =
  version
    .split(".")
    .map { num -> num.split("-").first().toIntOrNull() ?: 0 }
    .run {
      val major = get(0)
      val minor = get(1)
      val patch = get(2)
      check(major == 1) { "major should not be different from 1" }
      check(minor <= 9999) { "minor cannot exceed 4 digits" }
      check(patch <= 9999) { "patch cannot exceed 4 digits" }
      // For example "1.2.3" gives 100000000 + 20000 + 3 = 100020003; a part like "3-beta" keeps
      // only 3, a non-numeric part counts as 0, and fewer than three parts makes get throw.
      major * 100000000 + minor * 10000 + patch
    }
