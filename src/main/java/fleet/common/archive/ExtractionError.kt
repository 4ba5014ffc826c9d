/*
 * Wraps an ExtractFailure as a throwable, using its string form as the message.
 */
package fleet.common.archive

import fleet.api.ExtractFailure

public class ExtractionError(public val extractFailure: ExtractFailure) : Throwable(extractFailure.toString())
