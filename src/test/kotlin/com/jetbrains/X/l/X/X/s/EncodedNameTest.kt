package com.jetbrains.X.l.X.X.s

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class EncodedNameTest {
  private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

  @Test
  fun `dotted names convert to base-128 bytes and back`() {
    // Base-128 with the high bit marking continuation: 0x81 0x00 is 1 * 128 + 0 = 128.
    val b = bytes(1, 0x81, 0x00, 5)
    assertEquals("1.128.5", EncodedName.decodeText('\u0000', b, '\u0000', 0))
    assertContentEquals(b, EncodedName.decodeBytes('\u0000', "1.128.5", '\u0000', 1))
    // The round trip covers values beyond the Long range.
    for (text in listOf("0", "127.16383.16384", "1.9223372036854775807", "2.123456789012345678901234567890")) {
      assertEquals(text, EncodedName.decodeText('\u0000', EncodedName.decodeBytes('\u0000', text, '\u0000', 1), '\u0000', 0))
    }
  }

  @Test
  fun `names are dotted decimals without leading zeros`() {
    assertTrue(EncodedName.isNumeric("1.2.3", 1L, 0))
    assertTrue(EncodedName.isNumeric("x.10", 1L, 2))
    // Leading zeros, empty parts, non-digits and the empty string are all refused.
    for (bad in listOf("1.01", "01.1", "1.a", "1..2", ".1", "1.", "")) assertFalse(EncodedName.isNumeric(bad, 1L, 0), bad)
    EncodedName.checkName("1.2.3", 0x2370L)
    assertFailsWith<IllegalArgumentException> { EncodedName.checkName("1..2", 0x2370L) }
    // A single 16384-digit number is refused even though it is well formed.
    assertFailsWith<IllegalArgumentException> { EncodedName.checkName("1".repeat(16384), 0x2370L) }
    assertFailsWith<NullPointerException> { EncodedName.checkName(null, 0x2370L) }
  }
}
