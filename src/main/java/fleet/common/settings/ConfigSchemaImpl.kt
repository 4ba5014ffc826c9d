/*
 * Builds a ConfigSchema annotation instance at runtime from a KClass, storing only its Java class
 * and answering type, equality, hashing and text like a real annotation.
 */
package fleet.common.settings

import fleet.schema.protocol.ConfigSchema
import fleet.schema.protocol.ConfigSchemaKind
import kotlin.reflect.KClass

class ConfigSchemaImpl(
  type: KClass<out ConfigSchemaKind>,
) : ConfigSchema {
  private val javaType: Class<out ConfigSchemaKind> = type.java

  override fun `type`(): Class<out ConfigSchemaKind> = javaType

  override fun equals(other: Any?): kotlin.Boolean {
    if (other !is ConfigSchema) return false
    return this.`type`().kotlin == other.`type`().kotlin
  }

  /**
   * Follows the annotation hash rule: 127 times the member name's hash, XOR the value's hash.
   */
  override fun hashCode(): kotlin.Int = 127 * "type".hashCode() xor this.`type`().hashCode()

  override fun toString(): String = "@fleet.schema.protocol.ConfigSchema(type=${this.`type`()})"

  override fun annotationType(): Class<out Annotation> = ConfigSchema::class.java
}
