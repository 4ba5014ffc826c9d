package com.jetbrains.X.l

import com.jetbrains.X.l.X.X.X.Bits
import java.util.Vector
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class RegistryTest {
  @Test
  fun `names and indexes are registered and looked up both ways`() {
    val r: Z = X6()
    r.X("alpha", 1L, 5)
    r.X("beta", 1L, 69)
    assertEquals("alpha", r.X(1L, 5))
    assertEquals("beta", r.X(1L, 69))
    assertEquals(5, r.X("alpha", 1L))
    // An unknown name gives -1, while an unknown index gives null.
    assertEquals(-1, r.X("gamma", 1L))
    assertNull(r.X(1L, 6))
    // Registering the same name again moves its lookup to the new index, and the reverse lookup
    // follows.
    r.X("alpha", 1L, 7)
    assertEquals(7, r.X("alpha", 1L))
    assertEquals("alpha", r.X(1L, 7))
  }

  @Test
  fun `the counter is set at class initialisation and the exception carries no trace`() {
    // The value is fixed by class initialisation. The finally block restores 22 so later tests see
    // the initial state.
    assertEquals(22, LinkedException.getValue())
    assertEquals(0, LinkedException.code())
    try {
      LinkedException.setValue(0)
      assertEquals(19, LinkedException.code())
    } finally {
      LinkedException.setValue(22)
    }
    val e = LinkedException("m")
    // fillInStackTrace returns the same exception and leaves the trace empty.
    assertSame(e, e.fillInStackTrace())
    assertEquals(0, e.stackTrace.size)
  }

  @Test
  fun `small helpers`() {
    // Accepts even null.
    assertTrue(AcceptAll().X(null))
    val it = EnumerationIterator(Vector(listOf("a", "b")).elements())
    assertEquals(listOf<Any>("a", "b"), it.asSequence().toList())
    assertFalse(it.hasNext())
    assertFailsWith<UnsupportedOperationException> { it.remove() }
    assertEquals(2, Bits.rotateLeft(1, 1))
    // Rotating the sign bit left by one wraps it to bit 0, giving 1.
    assertEquals(1, Bits.rotateLeft(Int.MIN_VALUE, 1))
    assertEquals(3, Bits.numberOfTrailingZeros(8))
    assertEquals(31, Bits.numberOfLeadingZeros(1))
  }
}
