// Stand-in for the outside library andel.text: only the members this module calls.
package andel.text

class Text private constructor(private val chars: String) : CharSequence by chars {
  override fun equals(other: Any?): Boolean = other is Text && chars == other.chars
  override fun hashCode(): Int = chars.hashCode()
  override fun toString(): String = chars

  companion object {
    fun fromString(text: String): Text = Text(text)
  }
}

enum class LineEnding(val separator: String) { LF("\n"), CR("\r"), CRLF("\r\n") }
