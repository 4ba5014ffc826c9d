package fleet.common.settings

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

private data class SettingDefaultsEntity(override val eid: Int) : Entity {

  companion object : EntityType<SettingDefaultsEntity>(SettingDefaultsEntity::class, ::SettingDefaultsEntity) {
    /**
     * Map keyed by encoding, so each ValueEncoding holds at most one default; transient, so it
     * lives only in memory.
     */
    val DefaultsAttr = requiredTransient<Map<ValueEncoding<*>, Any?>>("defaults")
  }

}
