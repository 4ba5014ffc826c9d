package com.jetbrains.X.l.X.X.X.X

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.HexFormat
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class HexTest {
  private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

  @Test
  fun `bytes become lower-case hex on a stream, in chunks of 36 bytes`() {
    val out = ByteArrayOutputStream()
    val encoder: i = s()
    // The return value counts hex characters written: 2 per byte, so 4 bytes give 8.
    assertEquals(8, encoder.X(bytes(0x12, 0xAB, 0, 0xFF), 0, 1L, 4, out))
    assertEquals("12ab00ff", out.toString())
    val writes = mutableListOf<Int>()
    val chunked = object : ByteArrayOutputStream() {
      override fun write(b: ByteArray, off: Int, len: Int) = super.write(b, off, len).also { writes += len }
    }
    val data = ByteArray(100) { (it * 7).toByte() }
    assertEquals(200, s().X(data, 0, 1L, 100, chunked))
    assertEquals(HexFormat.of().formatHex(data), chunked.toString())
    // 100 bytes in 36-byte chunks are 36, 36 and 28 bytes, written as 72, 72 and 56 characters.
    assertEquals(listOf(72, 72, 56), writes)
  }

  @Test
  fun `bytes become lower-case hex in an array`() {
    val dst = ByteArray(8)
    // Writes "dead" at offset 0. The next call writes "ad" at offset 5, leaving indexes 4 and 7
    // zero.
    assertEquals(4, s().X(bytes(0xDE, 0xAD), '\u0000', 0, 2, dst, 0, '\u0000', 1))
    assertEquals(2, s().X(bytes(0xDE, 0xAD), '\u0000', 1, 1, dst, 5, '\u0000', 1))
    assertEquals("dead\u0000ad\u0000", String(dst))
  }

  @Test
  fun `hex text decodes back, in either case, and bad text is refused`() {
    // Mixed case decodes.
    assertContentEquals(bytes(0x12, 0xAB, 0xFF), s().decode("12aBff", 0x44b4L, 0, 6))
    // Offset 2 and length 2 select "aB", giving 0xAB.
    assertContentEquals(bytes(0xAB), s().decode("12aBff", 0x44b4L, 2, 2))
    // Odd-length text is refused, as is a non-hex character below.
    assertFailsWith<IOException> { s().decode("123", 0x44b4L, 0, 3) }
    assertFailsWith<IOException> { s().decode("1g", 0x44b4L, 0, 2) }
    assertFailsWith<NullPointerException> { s().decode(null, 0x44b4L, 0, 2) }
    assertFailsWith<IndexOutOfBoundsException> { s().decode("12", 0x44b4L, -1, 2) }
    // Offset 1 plus length 2 runs past the 2-character string.
    assertFailsWith<IndexOutOfBoundsException> { s().decode("12", 0x44b4L, 1, 2) }
  }
}
