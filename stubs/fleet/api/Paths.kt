// Stand-in for the outside library fleet.api: only the members this module calls.
package fleet.api

import kotlinx.serialization.Serializable

@Serializable
data class HostId(val id: String) {
  override fun toString(): String = id
}

@Serializable
data class WorkspaceId(val id: String) {
  override fun toString(): String = id
}

@Serializable
enum class Os {
  WINDOWS, MACOS, LINUX;

  companion object {
    fun local(): Os = System.getProperty("os.name").lowercase().let {
      when {
        it.startsWith("windows") -> WINDOWS
        it.startsWith("mac") -> MACOS
        else -> LINUX
      }
    }
  }
}

val Os.separator: Char get() = if (this == Os.WINDOWS) '\\' else '/'

/** A path on some host: its root ("/", "C:\\" or "" when relative) and the names below it. */
@Serializable
data class ProtocolPath(val components: List<String>, val root: String = "/") {
  val name: String get() = components.lastOrNull() ?: ""

  fun parent(): ProtocolPath? = if (components.isEmpty()) null else copy(components = components.dropLast(1))
  fun child(name: String): ProtocolPath = copy(components = components + name)
  fun resolveChild(relative: String): ProtocolPath = copy(components = normalize(components, relative.split('/', '\\')))
  fun endsWith(vararg tail: String): Boolean = components.size >= tail.size && components.takeLast(tail.size) == tail.asList()

  override fun toString(): String = root + components.joinToString(if (root.endsWith('\\')) "\\" else "/")

  companion object {
    fun of(path: String, os: Os): ProtocolPath {
      val parts = if (os == Os.WINDOWS) path.split('\\', '/') else path.split('/')
      val drive = os == Os.WINDOWS && parts.first().matches(Regex("[A-Za-z]:"))
      val root = if (drive) parts.first() + "\\" else if (path.startsWith('/')) "/" else ""
      return ProtocolPath(normalize(emptyList(), if (drive) parts.drop(1) else parts), root)
    }

    private fun normalize(base: List<String>, names: List<String>): List<String> = names.fold(base) { acc, n ->
      when (n) {
        "", "." -> acc
        ".." -> acc.dropLast(1)
        else -> acc + n
      }
    }
  }
}

@Serializable
data class FileAddress(val hostId: HostId, val path: ProtocolPath) {
  fun display(): String = "$hostId:$path"
}

val FileAddress.parent: FileAddress? get() = path.parent()?.let { FileAddress(hostId, it) }

val FileAddress.selfAndParents: Sequence<FileAddress> get() = generateSequence(this) { it.parent }
