package fleet.common.settings

import fleet.api.Os
import fleet.util.EnumSet
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * operatingSystems defaults to every Os; locations must always be given.
 */
data class SettingsKey<T>(
  val key: String,
  val defaultValueLazy: Lazy<T>,
  val kSerializer: KSerializer<T>,
  val supportContexts: Boolean,
  val operatingSystems: EnumSet<Os> = EnumSet.all(),
  val locations: EnumSet<SettingsLocation>,
  val configSchemaAnnotation: Annotation? = null,
) {
  // A value registered in defaultSettings takes precedence over the declared default, unless it is of
  // another type, which the key's serializer cannot write.
  @Suppress("UNCHECKED_CAST")
  val defaultValue: T get() = (defaultSettings<Any>(key) as T?)?.takeIf { runCatching { Json.encodeToJsonElement(kSerializer, it) }.isSuccess } ?: defaultValueLazy.value

  /**
   * Printing a key reads defaultValue, which consults defaultSettings and may force the lazy
   * default.
   */
  override fun toString(): String {
    return "SettingsKey(key='$key', defaultValue=$defaultValue, clazz=${kSerializer.descriptor.serialName}, contexts=$supportContexts)"
  }
}
