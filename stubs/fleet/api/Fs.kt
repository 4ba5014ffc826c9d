// Stand-in for the outside library fleet.api: only the members this module calls.
package fleet.api

import fleet.api.topology.ApiKey
import fleet.rpc.RemoteApi
import fleet.rpc.core.Blob
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.file.*
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest

sealed class RpcResult<out T, out E> {
  data class Success<out T>(val value: T) : RpcResult<T, Nothing>()
  data class Failure<out E>(val error: E) : RpcResult<Nothing, E>()

  fun getOrNull(): T? = (this as? Success)?.value

  companion object {
    fun <T> success(value: T): RpcResult<T, Nothing> = Success(value)
    fun <E> failure(error: E): RpcResult<Nothing, E> = Failure(error)
  }
}

fun <T, E> RpcResult<T, E>.unwrap(): T = when (this) {
  is RpcResult.Success -> value
  is RpcResult.Failure -> throw when (val e = error) {
    is IOError -> e.exception()
    is Throwable -> e
    else -> IllegalStateException(e.toString())
  }
}

sealed class IOError {
  data class FileAlreadyExists(val path: String) : IOError()
  data class NotFound(val path: String) : IOError()
  data class Other(val message: String) : IOError()

  companion object {
    fun of(e: IOException): IOError = when (e) {
      is FileAlreadyExistsException -> FileAlreadyExists(e.file)
      is NoSuchFileException -> NotFound(e.file)
      else -> Other(e.toString())
    }
  }
}

fun IOError.exception(): Throwable = when (this) {
  is IOError.FileAlreadyExists -> FileAlreadyExistsException(path)
  is IOError.NotFound -> NoSuchFileException(path)
  is IOError.Other -> IOException(message)
}

@Serializable
data class FileAttributes(val size: Long, val modifiedMillis: Long, val isDirectory: Boolean)

@Serializable
data class DetectedCharset(val name: String, val hasBom: Boolean)

@Serializable
data class Root(val path: ProtocolPath, val name: String = path.toString())

@Serializable
data class FsInfo(val os: Os, val roots: List<Root>, val caseSensitivity: Boolean, val userHome: ProtocolPath?)

interface FsApi : RemoteApi<FsInfo> {
  /** Returns the attributes, then streams the content into [chunks] from another coroutine and closes it. */
  suspend fun readFileWithAttributes(path: ProtocolPath, chunks: SendChannel<RpcResult<ByteArray, IOError>>): RpcResult<FileAttributes, IOError>
  suspend fun detectCharset(path: ProtocolPath): RpcResult<DetectedCharset, IOError>
  suspend fun fileAttributes(path: ProtocolPath): RpcResult<FileAttributes, IOError>
  suspend fun createDirectoryAll(path: ProtocolPath): RpcResult<Unit, IOError>
  suspend fun createFile(path: ProtocolPath): Deferred<RpcResult<Unit, IOError>>

  companion object : ApiKey<FsApi>(FsApi::class, FsInfo.serializer())
}

suspend fun FsApi.exists(path: ProtocolPath): Boolean = fileAttributes(path) is RpcResult.Success

interface WatchApi : RemoteApi<Unit> {
  companion object : ApiKey<WatchApi>(WatchApi::class, Unit.serializer())
}

/** [FsApi] over the local disk; background work runs in [scope]. */
class LocalFsApi(private val scope: CoroutineScope) : FsApi {
  fun info(): FsInfo {
    val os = Os.local()
    val roots = FileSystems.getDefault().rootDirectories.map { Root(ProtocolPath.of(it.toString(), os)) }
    return FsInfo(os, roots, os == Os.LINUX, ProtocolPath.of(System.getProperty("user.home"), os))
  }

  private fun ProtocolPath.nio(): Path = Paths.get(toString())

  private suspend fun <T> io(path: ProtocolPath, body: (Path) -> T): RpcResult<T, IOError> = withContext(Dispatchers.IO) {
    try {
      RpcResult.success(body(path.nio()))
    }
    catch (e: IOException) {
      RpcResult.failure(IOError.of(e))
    }
  }

  override suspend fun fileAttributes(path: ProtocolPath) = io(path) {
    val a = Files.readAttributes(it, BasicFileAttributes::class.java)
    FileAttributes(a.size(), a.lastModifiedTime().toMillis(), a.isDirectory)
  }

  override suspend fun readFileWithAttributes(path: ProtocolPath, chunks: SendChannel<RpcResult<ByteArray, IOError>>): RpcResult<FileAttributes, IOError> {
    val attributes = fileAttributes(path)
    if (attributes !is RpcResult.Success) {
      chunks.close()
      return attributes
    }
    scope.launch(Dispatchers.IO) {
      try {
        Files.newInputStream(path.nio()).use { input ->
          val buf = ByteArray(64 * 1024)
          while (true) {
            val n = input.read(buf)
            if (n < 0) break
            chunks.send(RpcResult.success(buf.copyOf(n)))
          }
        }
      }
      catch (e: IOException) {
        chunks.send(RpcResult.failure(IOError.of(e)))
      }
      finally {
        chunks.close()
      }
    }
    return attributes
  }

  override suspend fun detectCharset(path: ProtocolPath) = io(path) {
    val bytes = Files.readAllBytes(it)
    BOMS.firstOrNull { (_, bom) -> bytes.startsWith(bom) }?.let { (name, _) -> DetectedCharset(name, true) }
    ?: DetectedCharset(if (isUtf8(bytes)) "UTF-8" else "ISO-8859-1", false)
  }

  override suspend fun createDirectoryAll(path: ProtocolPath) = io(path) { Files.createDirectories(it); Unit }

  override suspend fun createFile(path: ProtocolPath) = scope.async { io(path) { Files.createFile(it); Unit } }
}

private val BOMS = listOf(
  "UTF-8" to byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()),
  "UTF-16BE" to byteArrayOf(0xFE.toByte(), 0xFF.toByte()),
  "UTF-16LE" to byteArrayOf(0xFF.toByte(), 0xFE.toByte()),
)

private fun ByteArray.startsWith(prefix: ByteArray) = size >= prefix.size && prefix.indices.all { this[it] == prefix[it] }

private fun isUtf8(bytes: ByteArray): Boolean =
  try { Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)); true } catch (_: CharacterCodingException) { false }

fun getBom(charset: DetectedCharset): ByteArray? =
  if (charset.hasBom) BOMS.firstOrNull { it.first.equals(charset.name, ignoreCase = true) }?.second?.copyOf() else null

/** The bytes without a leading byte-order mark, and the mark if there was one. */
fun ByteArray.stripBOM(): Pair<ByteArray, ByteArray?> =
  BOMS.firstOrNull { startsWith(it.second) }?.let { (_, bom) -> copyOfRange(bom.size, size) to bom.copyOf() } ?: (this to null)

fun ByteArray.decodeToString(charset: DetectedCharset): String = String(this, Charset.forName(charset.name))

fun fileHash(bytes: ByteArray): Blob =
  Blob(MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
