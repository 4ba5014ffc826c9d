/*
 * Loads a file through FsApi into a DocumentData inside a tracing span named "readFile". It
 * fetches attributes while the bytes arrive through a channel handed to readFileWithAttributes,
 * then detects the charset, hashes the raw bytes, strips or infers a byte order mark, decodes the
 * text and guesses its line ending. A failure from attributes, any chunk or charset detection ends
 * the read and is returned as the result.
 */
package fleet.common.document

import andel.text.LineEnding
import andel.text.Text
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.IOError
import fleet.api.RpcResult
import fleet.api.decodeToString
import fleet.api.fileHash
import fleet.api.getBom
import fleet.api.stripBOM
import fleet.reporting.shared.tracing.spannedScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.io.Buffer
import kotlinx.io.readByteArray

suspend fun readFile(
  fsApi: FsApi,
  fileAddress: FileAddress,
): RpcResult<DocumentData, IOError> {
  return spannedScope("readFile", {
    set("fileAddress", fileAddress.display())
  }) {
    val channel = Channel<RpcResult<ByteArray, IOError>>()
    // An attributes failure returns before the channel is ever consumed.
    val attributes = when (val attributesResult = fsApi.readFileWithAttributes(fileAddress.path, channel)) {
      is RpcResult.Failure -> return@spannedScope RpcResult.failure(attributesResult.error)
      is RpcResult.Success -> attributesResult.value
    }
    val bytes = Buffer().use { buf ->
      // Collects the streamed chunks into the buffer and stops at the first reported error
      val error = channel.consumeAsFlow()
        .onEach { chunk -> if (chunk is RpcResult.Success) buf.write(chunk.value) }
        .map { chunk ->
          when (chunk) {
            is RpcResult.Failure -> chunk.error
            is RpcResult.Success -> null
          }
        }
        .filterNotNull()
        .firstOrNull()
      // An error chunk discards any bytes already buffered, so no partial content is returned.
      if (error != null) return@spannedScope RpcResult.failure(error)
      buf.readByteArray()
    }
    val charset = when (val charsetResult = fsApi.detectCharset(fileAddress.path)) {
      is RpcResult.Failure -> return@spannedScope RpcResult.failure(charsetResult.error)
      is RpcResult.Success -> charsetResult.value
    }
    // The hash covers the raw bytes, BOM included.
    val blob = fileHash(bytes)
    // An empty file has no BOM to strip, so the BOM is taken from the detected charset instead.
    val (bytesWithoutBOM, bom) = if (bytes.isNotEmpty()) {
      bytes.stripBOM()
    }
    else {
      bytes to getBom(charset)
    }
    val text = bytesWithoutBOM.decodeToString(charset)
    // content keeps the raw bytes with any BOM, while the Text is decoded from the bytes without
    // it.
    RpcResult.success(DocumentData(Text.fromString(text),
                                   content = bytes,
                                   bom = bom,
                                   fileAddress = fileAddress,
                                   attributes = attributes,
                                   hash = blob,
                                   lineSeparator = guessOriginalLineEnding(text),
                                   charset = charset))
  }
}

fun guessOriginalLineEnding(text: CharSequence): LineEnding {
  val lfCount = text.count() { it == '\n' }
  val crCount = text.count() { it == '\r' }
  // For example, 10 LF and 4 CR gives LF since 10 > 8, 5 LF and 5 CR gives CRLF, and text with no
  // line breaks defaults to LF.
  return if (lfCount == 0 && crCount == 0)
    LineEnding.LF
  else if (lfCount > 2 * crCount)
    LineEnding.LF
  else if (crCount > 2 * lfCount)
    LineEnding.CR
  else
    LineEnding.CRLF
}
