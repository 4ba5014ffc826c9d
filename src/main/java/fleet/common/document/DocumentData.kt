/*
 * Holds a file's decoded text with its raw bytes, optional byte-order mark, address, attributes,
 * hash blob, line separator and detected charset.
 */
package fleet.common.document

import andel.text.LineEnding
import andel.text.Text

import fleet.api.DetectedCharset
import fleet.api.FileAddress
import fleet.api.FileAttributes
import fleet.rpc.core.Blob

class DocumentData(
  val text: Text,
  val content: ByteArray,
  val bom: ByteArray?,
  val fileAddress: FileAddress,
  val attributes: FileAttributes,
  val hash: Blob,
  val lineSeparator: LineEnding,
  val charset: DetectedCharset
)
