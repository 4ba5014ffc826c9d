package fleet.common.settings

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.common.document.DocumentEntity

/**
 * Each change method targets one settings scope: local, project subtree, host, or an explicit file
 * location.
 */
interface SettingsChanger {
  suspend fun <T : Any> changeLocal(key: SettingsKey<T>, newValue: T)
  suspend fun <T : Any> changeProject(targetSubtreeRoot: FileAddress, key: SettingsKey<T>, newValue: T)
  suspend fun <T : Any> changeHost(hostId: HostId, key: SettingsKey<T>, newValue: T)
  suspend fun <T : Any> changeInLocation(location: SettingsFileLocation, key: SettingsKey<T>, newValue: T)

  /**
   * Returns null when the location yields no offset; the document variant always returns one.
   * Omitting defaultValue uses the key's own default.
   */
  suspend fun <T : Any> findOrInitializeInLocation(location: SettingsFileLocation, settingsKey: SettingsKey<T>, defaultValue: T = settingsKey.defaultValue): Long?
  suspend fun <T : Any> findOrInitializeInDocument(documentEntity: DocumentEntity, settingsKey: SettingsKey<T>, defaultValue: T = settingsKey.defaultValue): Long
}
