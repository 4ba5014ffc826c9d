package fleet.common.archive

import fleet.api.ExtractFailure
import kotlin.test.*

class ExtractionErrorTest {
  @Test
  fun `an extraction error carries its failure as message`() {
    val f = ExtractFailure("a.zip", "truncated")
    val e = ExtractionError(f)
    assertEquals("Cannot extract a.zip: truncated", e.message)
    assertSame(f, e.extractFailure)
  }
}
