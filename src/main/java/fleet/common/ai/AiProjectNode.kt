/*
 * Models a serializable project tree identified by path, where a node counts as a file or
 * directory from its name unless isFile is passed.
 */
package fleet.common.ai

import kotlinx.serialization.Serializable

const val aiProjectGeneratedHiddenFile: String = ".aiproject"

@Serializable
class AiProjectNode(
  val name: String,
  val path: String,
  val children: MutableList<AiProjectNode> = mutableListOf(),
  // Treated as a file when the name has an extension, is a Dockerfile or is the generated hidden file
  val isFile: Boolean = name.indexOf(".") > 0 || name == "Dockerfile" || name == aiProjectGeneratedHiddenFile,
) {
  /**
   * A leading dot alone does not count, so ".env" (dot at index 0) is a directory unless it is the
   * generated hidden file.
   */
  val isDirectory by lazy { !isFile }
  companion object {
    /**
     * One shared instance whose children list is mutable, so any changes to it are seen by every
     * caller.
     */
    val ROOT = AiProjectNode("project", "/project")
  }

  fun deepCopy(name: String = this.name, path: String = this.path, children: List<AiProjectNode> = this.children): AiProjectNode {
    // Each child is copied recursively with its own defaults, so the new tree shares no child
    // lists with the source.
    val copiedChildren = children.mapTo(mutableListOf()) { child -> child.deepCopy() }
    // isFile is carried over rather than recomputed from a new name.
    return AiProjectNode(name, path, copiedChildren, isFile)
  }

  /**
   * Name and isFile are ignored, and children are compared recursively by the same rule.
   */
  override fun equals(other: Any?) = other is AiProjectNode && other.path == path && other.children == children
  /**
   * Only path is hashed, which stays consistent because equal nodes always share a path.
   */
  override fun hashCode() = path.hashCode()
  override fun toString() = "AiProjectNode($path, ${children.map { it.name }})"
}
