/*
 * Ties shared settings files to document entities in the database, works out where settings files
 * live, and creates them on a host's filesystem when they are missing.
 * getOrCreateSharedSettingsFile must run inside a ChangeScope, and it keeps at most one document
 * relation per document and per settings file. getOrCreateHostSettingsFile waits for the host's
 * settings path and then hands off to getOrCreateSettingsFile, which returns the same address it
 * was given. The SettingsKey factories wrap an already-computed default in a lazy and derive the
 * config-schema annotation from a kind or from the default's class.
 */
package fleet.common.settings

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.IOError
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.exception
import fleet.api.exists
import fleet.api.unwrap
import fleet.common.document.DocumentEntity
import fleet.common.topology.Filesystem
import fleet.common.topology.Host
import fleet.dock.connectors.appConfigPath
import fleet.dock.connectors.userHomePath
import fleet.kernel.Durable
import fleet.kernel.StorageKey
import fleet.kernel.waitForNotNull
import fleet.schema.protocol.ConfigSchema
import fleet.schema.protocol.ConfigSchemaKind
import fleet.util.EnumSet

import kotlin.coroutines.coroutineContext

import kotlinx.serialization.KSerializer

val SharedSettingsFile.parsingErrorEntity: SettingsFileParsingErrorEntity?
  get() = entityOnNonUniqueAttribute(SettingsFileParsingErrorEntity.sharedSettingsFileAttr, this)

fun ChangeScope.getOrCreateSharedSettingsFile(
  location: SettingsFileLocation,
  document: DocumentEntity,
  storageKey: StorageKey? = null,
): SharedSettingsFile = withPartOf(document) {
  // If this document already has a relation, its file is reused and its location is overwritten
  // with the new one; storageKey is ignored on this path.
  val relation = entityOnNonUniqueAttribute(DocumentSettingsFileRelation.documentAttr, document)
  if (relation != null) {
    relation.settingsFile[SharedSettingsFile.locationAttr] = location
    return@withPartOf relation.settingsFile
  }
  // reuse a settings file already registered for this location, otherwise create one
  val settingsFile = entity(SharedSettingsFile.locationAttr, location)
                     ?: new(SharedSettingsFile) {
                       it[SharedSettingsFile.locationAttr] = location
                       it[Durable.storageKeyAttr] = storageKey
                     }

  // A relation is made only when none points at this settings file yet, so if another document
  // already holds the file, this document gets no relation but the shared file is still returned.
  entityOnNonUniqueAttribute(DocumentSettingsFileRelation.settingsFileAttr, settingsFile) ?: new(DocumentSettingsFileRelation) {
    it[DocumentSettingsFileRelation.documentAttr] = document
    it[DocumentSettingsFileRelation.settingsFileAttr] = settingsFile
  }
  settingsFile
}

val SharedSettingsFile.document: DocumentEntity?
  get() = entityOnNonUniqueAttribute(DocumentSettingsFileRelation.settingsFileAttr, this)?.document

suspend fun fleetPreferencesPathRoot(): ProtocolPath? = run {
  // The app config path wins over the home directory; with only a home path such as /home/u the
  // root becomes /home/u/.fleet, and with neither the result is null.
  val appConfigPath = coroutineContext.appConfigPath?.let { ProtocolPath.of(path = it, os = Os.local()) }
  if (appConfigPath != null) appConfigPath
  else coroutineContext.userHomePath?.let { ProtocolPath.of(path = it, os = Os.local()).resolveChild(".fleet") }
}

suspend fun getOrCreateHostSettingsFile(hostId: HostId): FileAddress {
  // Suspends until the host is known and has a configs path, so this never returns a null path.
  val path = waitForNotNull {
    Host.lookup(hostId)?.topLevelSettingsPath()
  }
  val fileAddress = FileAddress(hostId, path)
  getOrCreateSettingsFile(fileAddress)
  return fileAddress
}

suspend fun getOrCreateSettingsFile(settingsFileAddress: FileAddress): FileAddress {
  val path = settingsFileAddress.path
  (Filesystem.lookup(settingsFileAddress.hostId) ?: return settingsFileAddress).run {
    if (exists(path)) {
      return settingsFileAddress
    }
    // make sure the parent directory exists before creating the file
    path.copy(components = path.components.dropLast(1)).let { createDirectoryAll(it) }.unwrap()
    // FileAlreadyExists counts as success because the file can appear between the exists check and
    // this call; any other failure is thrown.
    val result = createFile(path).await()
    (result as? RpcResult.Failure)?.let { failure ->
      when (val error = failure.error) {
        is IOError.FileAlreadyExists -> return settingsFileAddress
        else -> throw error.exception()
      }
    }
    return settingsFileAddress
  }
}

/**
 * The default is evaluated eagerly and only wrapped in a lazy; the annotation is passed through as
 * given, null included.
 */
fun <T : Any> SettingsKey(
  key: String,
  defaultValue: T,
  kSerializer: KSerializer<T>,
  supportContexts: Boolean,
  operatingSystems: EnumSet<Os> = EnumSet.all(),
  locations: EnumSet<SettingsLocation>,
  configSchemaAnnotation: Annotation? = null,
): SettingsKey<T> = SettingsKey(
  key = key,
  defaultValueLazy = lazy { defaultValue },
  kSerializer = kSerializer,
  supportContexts = supportContexts,
  operatingSystems = operatingSystems,
  locations = locations,
  configSchemaAnnotation = configSchemaAnnotation
)

/**
 * Only the runtime class of configSchemaKind feeds the schema annotation, not its state.
 */
fun <T : Any> SettingsKey(
  key: String,
  defaultValue: T,
  kSerializer: KSerializer<T>,
  supportContexts: Boolean,
  operatingSystems: EnumSet<Os> = EnumSet.all(),
  locations: EnumSet<SettingsLocation>,
  configSchemaKind: ConfigSchemaKind,
): SettingsKey<T> = SettingsKey(
  key = key,
  defaultValueLazy = lazy { defaultValue },
  kSerializer = kSerializer,
  supportContexts = supportContexts,
  operatingSystems = operatingSystems,
  locations = locations,
  configSchemaAnnotation = ConfigSchemaImpl(configSchemaKind::class)
)

/**
 * For defaults that are themselves schema kinds, the schema annotation comes from the default
 * value's class.
 */
fun <T : ConfigSchemaKind> SettingsKey(
  key: String,
  defaultValue: T,
  kSerializer: KSerializer<T>,
  supportContexts: Boolean,
  operatingSystems: EnumSet<Os> = EnumSet.all(),
  locations: EnumSet<SettingsLocation>,
): SettingsKey<T> = SettingsKey(
  key = key,
  defaultValueLazy = lazy { defaultValue },
  kSerializer = kSerializer,
  supportContexts = supportContexts,
  operatingSystems = operatingSystems,
  locations = locations,
  configSchemaAnnotation = ConfigSchemaImpl(defaultValue::class)
)

/**
 * Null when the host has no configs path.
 */
fun Host.topLevelSettingsPath(): ProtocolPath? = configsPath?.child("settings.json")

/**
 * Gives the same settings.json path as topLevelSettingsPath, paired with this host's id.
 */
fun Host.topLevelSettingsAdress(): FileAddress? = configsPath?.child("settings.json")?.let { FileAddress(hostId, it) }
