/*
 * Looks up external library root entities stored under a file address; exact matches win,
 * otherwise one suffix-stripped retry may follow.
 */
package fleet.common.backend

import com.jetbrains.rhizomedb.entities

import fleet.api.FileAddress

fun lookupLibraryRoots(fileAddress: FileAddress): Collection<ExternalLibraryRootEntity> {
  val roots = entities(ExternalLibraryRootEntity.FileAddressAttr, fileAddress)
  if(roots.isNotEmpty()) return roots
  val path = fileAddress.path
  val parent = path.parent()
  // a last segment ending in '!' is retried without that suffix
  return if(parent != null && path.name.endsWith('!')) {
    // E.g. a/lib.jar! becomes a/lib.jar, keeping the same host id.
    entities(ExternalLibraryRootEntity.FileAddressAttr, FileAddress(fileAddress.hostId, parent.child(path.name.removeSuffix("!"))))
  }
  else emptyList()
}
