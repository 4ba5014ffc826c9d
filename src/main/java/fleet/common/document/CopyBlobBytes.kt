/*
 * Copies the bytes of a successful RPC blob into a buffer on the multiplatform IO dispatcher; a
 * failed result or a blob without bytes leaves the buffer unchanged.
 */
package fleet.common.document

import fleet.api.IOError
import fleet.api.RpcResult
import fleet.multiplatform.shims.multiplatformIO
import fleet.multiplatform.shims.runInterruptible
import fleet.rpc.core.Blob
import kotlinx.coroutines.Dispatchers
import kotlinx.io.Buffer

internal suspend fun copyBlobBytes(result: RpcResult<Blob, IOError>, content: Buffer) {
  runInterruptible(Dispatchers.multiplatformIO) {
    val blob = result.getOrNull() ?: return@runInterruptible
    val bytes = blob.bytes ?: return@runInterruptible
    // Appends after whatever the buffer already holds, without clearing it first.
    content.write(bytes)
  }
}
