package fleet.common.settings

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.common.document.DocumentEntity
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * One entity per settings file. The unique index on location keeps at most one per location, so
 * entity(locationAttr, location) finds that one or null.
 */
data class SharedSettingsFile(override val eid: EID) : Entity {
  val location: SettingsFileLocation by locationAttr

  companion object : DurableEntityType<SharedSettingsFile>(SharedSettingsFile::class, ::SharedSettingsFile) {
    val locationAttr = requiredValue("location", SettingsFileLocation.serializer(), Indexing.UNIQUE)
  }
}

/**
 * Records a parsing error of a settings file. CASCADE_DELETE_BY ties it to the file, so it goes
 * when the file entity is deleted.
 */
data class SettingsFileParsingErrorEntity(override val eid: EID) : Entity {
  companion object : EntityType<SettingsFileParsingErrorEntity>(SettingsFileParsingErrorEntity::class, ::SettingsFileParsingErrorEntity) {
    val sharedSettingsFileAttr = requiredRef<SharedSettingsFile>("sharedSettingsFile", RefFlags.CASCADE_DELETE_BY)
  }
}

/**
 * Links a document to a settings file and goes when either side is deleted.
 */
data class DocumentSettingsFileRelation(override val eid: EID) : Entity {
  val document: DocumentEntity by documentAttr
  val settingsFile: SharedSettingsFile by settingsFileAttr

  companion object : EntityType<DocumentSettingsFileRelation>(DocumentSettingsFileRelation::class, ::DocumentSettingsFileRelation) {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
    val settingsFileAttr = requiredRef<SharedSettingsFile>("settingsFile", RefFlags.CASCADE_DELETE_BY)
  }
}

/**
 * One property of one settings file: the key and its JSON value.
 */
data class FileSettingsPropertyEntity(override val eid: EID) : Entity {
  val key: String by keyAttr
  val value: JsonElement by valueAttr

  companion object : EntityType<FileSettingsPropertyEntity>(FileSettingsPropertyEntity::class, ::FileSettingsPropertyEntity) {
    /**
     * Not unique: a file holds many properties, and the key is not indexed either, so
     * explicitValue takes the first property whose key matches.
     */
    val settingsFileAttr = requiredRef<SharedSettingsFile>("settingsFile", RefFlags.CASCADE_DELETE_BY)
    val keyAttr = requiredValue("key", String.serializer())
    val valueAttr = requiredValue("value", JsonElement.serializer())
  }
}

data class SettingsChangerEntity(override val eid: EID) : Entity {
  val settingsChanger: SettingsChanger by settingsChangerAttr

  companion object : EntityType<SettingsChangerEntity>(SettingsChangerEntity::class, ::SettingsChangerEntity) {
    /**
     * Transient: the changer object lives only in memory and has no serializer.
     */
    val settingsChangerAttr = requiredTransient<SettingsChanger>("settingsChanger")
  }
}

/**
 * Null when this file has no property for the key. If T is nullable and the stored JSON decodes to
 * null, querySettingsInLocation also falls back to the key's default.
 */
private fun <T> SharedSettingsFile.explicitValue(key: SettingsKey<T>): T? =
  entities(FileSettingsPropertyEntity.settingsFileAttr, this).firstOrNull { it.key == key.key }?.let {
    // A stored value that does not fit the key's serializer throws here, and the exception reaches
    // the caller of both queries.
    Json.decodeFromJsonElement(key.kSerializer, it.value)
  }

/**
 * The value set for the key in the settings file at this location, else the key's default.
 */
fun <T> querySettingsInLocation(location: SettingsFileLocation, key: SettingsKey<T>): T =
  entity(SharedSettingsFile.locationAttr, location)?.explicitValue(key) ?: key.defaultValue

/**
 * The values set explicitly for the key, one per settings file, ordered local, host, project; defaults are not included.
 */
fun <T> querySettingsHierarchy(key: SettingsKey<T>): List<T> =
  SettingsLocation.entries.filter { it in key.locations }.flatMap { level ->
    SharedSettingsFile.all().filter { it.location.level == level }.mapNotNull { it.explicitValue(key) }
  }
