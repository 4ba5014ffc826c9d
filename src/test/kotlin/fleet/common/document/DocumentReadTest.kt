package fleet.common.document

import andel.text.LineEnding
import andel.text.Text
import fleet.api.*
import fleet.common.started
import fleet.rpc.core.Blob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.io.Buffer
import kotlinx.io.readByteArray
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeBytes
import kotlin.test.*

private typealias R<T> = RpcResult<T, IOError>

private class FakeFs(val scope: CoroutineScope, val attrs: R<FileAttributes>, val chunks: List<R<ByteArray>>, val charset: R<DetectedCharset>) : FsApi {
  override suspend fun readFileWithAttributes(path: ProtocolPath, chunks: SendChannel<R<ByteArray>>): R<FileAttributes> {
    // Chunks are sent from another coroutine so the reader can take them while this returns;
    // closing the channel marks the end of the file.
    scope.launch { this@FakeFs.chunks.forEach { chunks.send(it) }; chunks.close() }
    return attrs
  }
  override suspend fun detectCharset(path: ProtocolPath) = charset
  override suspend fun fileAttributes(path: ProtocolPath) = TODO()
  override suspend fun createDirectoryAll(path: ProtocolPath) = TODO()
  override suspend fun createFile(path: ProtocolPath) = TODO()
}

class DocumentReadTest {
  private val bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
  private val addr = FileAddress(HostId("h"), ProtocolPath(listOf("a.txt")))

  @Test
  fun `readFile reads a file with a BOM and CRLF from the disk`() = started {
    val file = createTempDirectory().resolve("a.txt")
    // The BOM is kept in content and bom, but not in the text.
    val bytes = bom + "a\r\nb".toByteArray()
    file.writeBytes(bytes)
    val fs = LocalFsApi(this)
    val path = ProtocolPath.of(file.toString(), Os.local())
    val a = FileAddress(HostId("h"), path)
    val d = (readFile(fs, a) as RpcResult.Success).value
    assertEquals(Text.fromString("a\r\nb"), d.text)
    assertContentEquals(bytes, d.content)
    assertContentEquals(bom, d.bom)
    assertEquals(fileHash(bytes), d.hash)
    assertEquals(LineEnding.CRLF, d.lineSeparator)
    assertEquals(fs.fileAttributes(path).getOrNull(), d.attributes)
    assertEquals(DetectedCharset("UTF-8", true), d.charset)
    assertEquals(a, d.fileAddress)
  }

  @Test
  fun `readFile of an empty file takes the charset's BOM, and each failure is handed on`() = started {
    val attrs = RpcResult.success(FileAttributes(0, 0, false))
    val cs = RpcResult.success(DetectedCharset("UTF-8", true))
    // An empty file sends no chunks, so the BOM comes from the detected charset and the line
    // ending falls back to LF.
    val d = (readFile(FakeFs(this, attrs, emptyList(), cs), addr) as RpcResult.Success).value
    assertEquals(Text.fromString(""), d.text)
    assertContentEquals(bom, d.bom)
    assertEquals(LineEnding.LF, d.lineSeparator)
    assertEquals(fileHash(ByteArray(0)), d.hash)

    val e1 = IOError.NotFound("a")
    assertEquals(RpcResult.failure(e1), readFile(FakeFs(this, RpcResult.failure(e1), emptyList(), cs), addr))
    val e2 = IOError.Other("chunk")
    // The first failing chunk is returned; the earlier good chunk and the later failure are
    // ignored.
    val chunks = listOf(RpcResult.success(byteArrayOf(1)), RpcResult.failure(e2), RpcResult.failure(IOError.Other("later")))
    assertEquals(RpcResult.failure(e2), readFile(FakeFs(this, attrs, chunks, cs), addr))
    val e3 = IOError.Other("charset")
    // A charset failure is returned even though the content was read.
    assertEquals(RpcResult.failure(e3), readFile(FakeFs(this, attrs, listOf(RpcResult.success(byteArrayOf(1))), RpcResult.failure(e3)), addr))
  }

  @Test
  fun `the line ending is guessed from the counts of LF and CR`() {
    val cases = mapOf("" to LineEnding.LF, "a\nb\n" to LineEnding.LF, "a\rb\r" to LineEnding.CR,
                      "a\r\nb\r\n" to LineEnding.CRLF, "a\nb\nc\r\n" to LineEnding.LF)
    cases.forEach { (text, ending) -> assertEquals(ending, guessOriginalLineEnding(text), text) }
  }

  @Test
  fun `copyBlobBytes copies only a successful blob that has bytes`() = started {
    // The byte 9 already in the buffer shows that bytes are appended.
    val buf = Buffer().apply { writeByte(9) }
    copyBlobBytes(RpcResult.failure(IOError.Other("x")), buf)
    // A blob without bytes adds nothing.
    copyBlobBytes(RpcResult.success(Blob("h")), buf)
    copyBlobBytes(RpcResult.success(Blob("h", byteArrayOf(1, 2))), buf)
    assertContentEquals(byteArrayOf(9, 1, 2), buf.readByteArray())
  }
}
