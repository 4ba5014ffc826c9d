// Stand-in for the outside library fleet.dock.api: only the members this module calls.
package fleet.dock.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

data class LocalStorageKey(val key: String, val version: String)

/** Entries stored as files `<key>@<version>` in [folder]. */
class LocalStorage(val folder: Path) {
  private fun file(k: LocalStorageKey): Path =
    folder.resolve(URLEncoder.encode(k.key, Charsets.UTF_8) + "@" + URLEncoder.encode(k.version, Charsets.UTF_8))

  fun keys(): List<LocalStorageKey> =
    if (!Files.isDirectory(folder)) emptyList()
    else folder.listDirectoryEntries().mapNotNull { p ->
      p.name.split('@').takeIf { it.size == 2 }?.let { (k, v) -> LocalStorageKey(URLDecoder.decode(k, Charsets.UTF_8), URLDecoder.decode(v, Charsets.UTF_8)) }
    }

  fun read(key: LocalStorageKey): ByteArray? = file(key).takeIf(Files::exists)?.let(Files::readAllBytes)

  fun write(key: LocalStorageKey, bytes: ByteArray) {
    Files.createDirectories(folder)
    val tmp = Files.createTempFile(folder, "put", ".tmp")
    Files.write(tmp, bytes)
    Files.move(tmp, file(key), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  }
}

/** The state a ship (a running client) reports, as JSON; `fleet.dock.connectors` reads its fields. */
@Serializable
data class ShipState(val data: JsonObject = JsonObject(emptyMap()))

@Serializable
data class ShipLayerSelector(val name: String)

class ShipBundle(val layers: Map<ShipLayerSelector, Layer>, val meta: Map<String, String>) {
  class Layer(val modules: List<Module>, val moduleLayer: ModuleLayer?)
}
