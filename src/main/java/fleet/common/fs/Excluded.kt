/*
 * Decides whether a file address is excluded: a project's .fleet/settings.json is exempted first,
 * then the address and each of its ancestors are checked for an ExcludedDirectoryEntity in the
 * database. A project-scoped settings key holding a list of relative paths is also declared here.
 */
package fleet.common.fs

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute
import fleet.api.FileAddress
import fleet.api.parent
import fleet.api.selfAndParents
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.settings.SharedSettingsFile
import fleet.common.settings.topLevelSettingsPath
import fleet.common.topology.Host
import fleet.schema.protocol.RelativeFilePath
import fleet.util.EnumSet
import kotlinx.serialization.builtins.ListSerializer

/**
 * Defaults to an empty list and is allowed only at the project settings location.
 */
val excludedSettings: SettingsKey<List<RelativeFilePath>> = SettingsKey(
  "excluded",
  emptyList(),
  ListSerializer(RelativeFilePath.serializer()),
  true,
  locations = EnumSet.of(SettingsLocation.PROJECT),
)

fun excluded(fileAddress: FileAddress): Boolean {
  // A project's own .fleet/settings.json is never treated as excluded
  if (
    fileAddress.path.endsWith(".fleet", "settings.json")
    && fileAddress.parent?.parent?.isProjectSettingsRoot() == true
  ) {
    return false
  }
  // Walks the address itself, then its parents; for example, /p/build/out/a.kt is excluded when
  // /p/build has an entity.
  fileAddress.selfAndParents.forEach { address ->
    if (ExcludedDirectoryEntity.fileAddressAttr.entityOnNonUniqueAttribute(address) != null) {
      return true
    }
  }
  // Neither the address nor any ancestor has an entity.
  return false
}

/**
 * True when this directory holds a project's shared settings file or the folder of the host's
 * top-level settings path.
 */
private fun FileAddress.isProjectSettingsRoot(): Boolean =
  SharedSettingsFile.locationAttr.entities(SettingsFileLocation.Project(this)).any()
  || path == Host.lookup(hostId)?.topLevelSettingsPath()?.parent()?.parent()
