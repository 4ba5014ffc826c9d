/*
 * Command origin for file views that carries no data and has exactly one instance.
 */
package fleet.common.undo

data object FileViewOrigin : CommandOrigin()
