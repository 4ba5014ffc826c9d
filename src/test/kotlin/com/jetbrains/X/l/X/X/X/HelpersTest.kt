package com.jetbrains.X.l.X.X.X

import java.security.Security
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HelpersTest {
  /**
   * Cleared after every test so values do not leak between tests. "t15.unset" is never set.
   */
  private val names = listOf("t15.flag", "t15.n", "t15.no", "t15.order", "t15.bad")

  @AfterTest
  fun clear() = names.forEach { System.clearProperty(it) }

  @Test
  fun `bytes widen to chars and lines split on a separator after the first character`() {
    // 0xE9 widens as an unsigned byte to U+00E9, not a sign-extended char.
    val b = byteArrayOf(72, 105, 0xE9.toByte())
    assertEquals("Hi\u00e9", StringDecoder.decode(b, 0L))
    assertContentEquals(charArrayOf('H', 'i', '\u00e9'), StringDecoder.decodeChars(b, 0L))
    assertContentEquals(arrayOf("a", "b", "c"), StringDecoder.split(0L, "a.b.c", '.'))
    // A separator at index 0 does not split.
    assertContentEquals(arrayOf(".a"), StringDecoder.split(0L, ".a", '.'))
    // After a split the next character is taken before searching again, so "a..b" gives "a" and
    // ".b".
    assertContentEquals(arrayOf("a", ".b"), StringDecoder.split(0L, "a..b", '.'))
    // A trailing separator yields a trailing empty string.
    assertContentEquals(arrayOf("a", ""), StringDecoder.split(0L, "a.", '.'))
  }

  @Test
  fun `flags read system properties, after security properties, with defaults for unset names`() {
    // "TRUE" and "False" show that boolean values are parsed without regard to case.
    System.setProperty("t15.flag", "TRUE")
    System.setProperty("t15.n", "12")
    System.setProperty("t15.no", "False")
    System.setProperty("t15.bad", "x")
    assertTrue(Flags.isEnabled("t15.flag", 1L))
    assertFalse(Flags.isEnabled("t15.no", 1L))
    assertFalse(Flags.isEnabled("t15.unset", 1L))
    assertEquals("TRUE", Flags.lookup(1L, "t15.flag"))
    assertNull(Flags.lookup(1L, "t15.unset"))
    assertEquals(12, Flags.getInt(1L, "t15.n", 7))
    assertEquals(7, Flags.getInt(1L, "t15.unset", 7))
    // A set but non-numeric value throws instead of falling back to the default.
    assertFailsWith<NumberFormatException> { Flags.getInt(1L, "t15.bad", 7) }
    // An explicit property value overrides the default passed in, both ways; only an unset name
    // yields the default.
    assertTrue(Flags.check('\u0000', "t15.flag", true, '\u0000', 1))
    assertFalse(Flags.check('\u0000', "t15.no", false, '\u0000', 1))
    assertFalse(Flags.check('\u0000', "t15.no", true, '\u0000', 1))
    assertTrue(Flags.check('\u0000', "t15.flag", false, '\u0000', 1))
    assertTrue(Flags.check('\u0000', "t15.unset", true, '\u0000', 1))
    // The security property wins over a system property of the same name.
    Security.setProperty("t15.order", "true")
    System.setProperty("t15.order", "no")
    assertEquals("true", Flags.lookup(1L, "t15.order"))
  }
}
