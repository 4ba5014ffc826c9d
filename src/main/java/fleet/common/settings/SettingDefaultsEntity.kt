package fleet.common.settings

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

internal data class SettingDefaultsEntity(override val eid: Int) : Entity {

  companion object : EntityType<SettingDefaultsEntity>(SettingDefaultsEntity::class, ::SettingDefaultsEntity) {
    /**
     * Map keyed by setting name, so each setting holds at most one default; transient, so it
     * lives only in memory.
     */
    val defaultsAttr = requiredTransient<Map<String, Any?>>("defaults")
  }

}
