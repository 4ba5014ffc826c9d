package fleet.common.license

import kotlinx.serialization.json.Json

class LicenseLogger(private val logger: System.Logger) {
  /**
   * Check this before building expensive debug messages.
   */
  val isDebugEnabled: Boolean get() = logger.isLoggable(System.Logger.Level.DEBUG)

  fun debug(message: String) = logger.log(System.Logger.Level.DEBUG, message)
}

fun createLicenseLogger(): LicenseLogger = LicenseLogger(System.getLogger("fleet.common.license"))

/**
 * Unknown keys are ignored, so extra fields in a response do not fail decoding.
 */
fun createLicenseJson(): Json = Json { ignoreUnknownKeys = true }
