package fleet.common.settings

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.common.document.DocumentEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.waitFor

fun ContributionScope.settingsChanger(settingsChanger: SettingsChanger) {
  new(SettingsChangerEntity) {
    it[SettingsChangerEntity.settingsChangerAttr] = settingsChanger
  }
}

suspend fun waitForSettingsChanger() {
  // Suspends until at least one changer entity exists; which one is found does not matter.
  waitFor {
    SettingsChangerEntity.all().firstOrNull()
  }
}

/**
 * Every registered changer applies the change, not just the first. With no changer registered this
 * does nothing and raises no error, so callers may want waitForSettingsChanger first.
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
 * Asks each registered changer in turn and returns the first non-null result, so later changers
 * are not consulted once one answers. Returns null when no changer is registered or none answers.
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
