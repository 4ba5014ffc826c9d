/*
 * Bundles an IP, port and secret into one value.
 */
package fleet.common

/**
 * Equality and hashing compare all three fields, including the secret.
 */
data class WorkspaceAddress(val ip: String, val port: Int, val secret: String)
