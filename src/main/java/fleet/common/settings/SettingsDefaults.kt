package fleet.common.settings

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.getRequired
import fleet.kernel.plugins.ContributionPoint

/**
 * Each call merges its map into the single defaults entity, creating it on first use; for a key in
 * both maps the later call's value wins.
 */
@ContributionPoint
fun ChangeScope.settingDefaults(map: Map<String, Any?>) {
  val settingDefaultsEntity = SettingDefaultsEntity.singleOrNull()

  if (settingDefaultsEntity == null) {
    new(SettingDefaultsEntity) {
      it[SettingDefaultsEntity.defaultsAttr] = map
    }
  }
  else {
    // Merge the new defaults over the existing ones
    settingDefaultsEntity[SettingDefaultsEntity.defaultsAttr] = settingDefaultsEntity[SettingDefaultsEntity.defaultsAttr] + map
  }
}

@Suppress("UNCHECKED_CAST")
fun <T : Any> defaultSettings(key: String): T? {
  // Returns the first value stored for the key; T is erased, so SettingsKey.defaultValue checks the type.
  return SettingDefaultsEntity.all().firstNotNullOfOrNull {
    it[SettingDefaultsEntity.defaultsAttr][key] as? T
  }
}
