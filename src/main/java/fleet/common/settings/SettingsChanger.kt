/*
 * Settings changes go through SettingsChanger implementations, each stored on a
 * SettingsChangerEntity that a plugin registers with settingsChanger. The SettingsKey extensions
 * send every change to each registered changer. The find-or-initialize extensions instead stop at
 * the first changer that returns a non-null id. waitForSettingsChanger suspends until at least one
 * such entity exists; with none, the extensions do nothing or return null.
 */
package fleet.common.settings

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.common.document.DocumentEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.waitFor

interface SettingsChanger {
  suspend fun <T : Any> changeLocal(key: SettingsKey<T>, newValue: T)
  suspend fun <T : Any> changeProject(targetSubtreeRoot: FileAddress, key: SettingsKey<T>, newValue: T)
  suspend fun <T : Any> changeHost(hostId: HostId, key: SettingsKey<T>, newValue: T)
  suspend fun <T : Any> changeInLocation(location: SettingsFileLocation, key: SettingsKey<T>, newValue: T)

  /**
   * Unlike the document variant, this may return null, which the matching extension treats as a
   * reason to try the next changer.
   */
  suspend fun <T : Any> findOrInitializeInLocation(location: SettingsFileLocation, settingsKey: SettingsKey<T>, defaultValue: T = settingsKey.defaultValue): Long?
  suspend fun <T : Any> findOrInitializeInDocument(documentEntity: DocumentEntity, settingsKey: SettingsKey<T>, defaultValue: T = settingsKey.defaultValue): Long
}

fun ContributionScope.settingsChanger(settingsChanger: SettingsChanger) {
  new(SettingsChangerEntity) {
    it[SettingsChangerEntity.settingsChangerAttr] = settingsChanger
  }
}

suspend fun waitForSettingsChanger() {
  // The lambda yields null until some changer entity appears, so waitFor keeps suspending until
  // then.
  waitFor {
    SettingsChangerEntity.all().firstOrNull()
  }
}

/**
 * Each changer in all() gets the same call in turn, so one change may be written by several
 * changers.
 */
suspend fun <T : Any> SettingsKey<T>.changeLocal(newValue: T) {
  for (entity in SettingsChangerEntity.all()) {
    entity.settingsChanger.changeLocal(this, newValue)
  }
}

suspend fun <T : Any> SettingsKey<T>.changeProject(targetSubtreeRoot: FileAddress, newValue: T) {
  for (entity in SettingsChangerEntity.all()) {
    entity.settingsChanger.changeProject(targetSubtreeRoot, this, newValue)
  }
}

suspend fun <T : Any> SettingsKey<T>.changeHost(hostId: HostId, newValue: T) {
  for (entity in SettingsChangerEntity.all()) {
    entity.settingsChanger.changeHost(hostId, this, newValue)
  }
}

suspend fun <T : Any> SettingsKey<T>.changeInLocation(location: SettingsFileLocation, newValue: T) {
  for (entity in SettingsChangerEntity.all()) {
    entity.settingsChanger.changeInLocation(location, this, newValue)
  }
}

/**
 * The interface's document method returns a non-null Long, so the first changer's answer always
 * wins; null comes back only when no changer is registered.
 */
suspend fun <T : Any> SettingsKey<T>.findOrInitializeInDocument(document: DocumentEntity, defaultValue: T = this.defaultValue): Long? {
  for (entity in SettingsChangerEntity.all()) {
    val result = entity.settingsChanger.findOrInitializeInDocument(document, this, defaultValue)
    if (result != null) {
      return result
    }
  }
  return null
}

suspend fun <T : Any> SettingsKey<T>.findOrInitializeInLocation(location: SettingsFileLocation, defaultValue: T = this.defaultValue): Long? {
  for (entity in SettingsChangerEntity.all()) {
    val result = entity.settingsChanger.findOrInitializeInLocation(location, this, defaultValue)
    if (result != null) {
      return result
    }
  }
  return null
}

private fun identity(e: IllegalStateException): IllegalStateException = e
