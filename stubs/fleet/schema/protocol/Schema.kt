// Stand-in for the outside library fleet.schema.protocol: only the members this module calls.
package fleet.schema.protocol

import kotlinx.serialization.Serializable

/** A path relative to a project root, '/'-separated. */
@Serializable
@JvmInline
value class RelativeFilePath(val path: String) {
  override fun toString(): String = path
}

/** A kind of value that a settings schema describes. */
interface ConfigSchemaKind

/** Marks a setting with the schema kind of its value; an interface, so that it can be implemented. */
interface ConfigSchema : Annotation {
  fun type(): Class<out ConfigSchemaKind>
  fun annotationType(): Class<out Annotation>
}
