package fleet.common.topology

import fleet.api.HostId
import fleet.api.ProtocolPath
import kotlinx.serialization.builtins.nullable

/**
 * The serializer is nullable, so a present key holding JSON null still conforms, and configsPath
 * is then null.
 */
val configsPathKey: Contract.MetaKey<ProtocolPath?> = Contract.MetaKey("configsPath", ProtocolPath.serializer().nullable)

/**
 * A host (machine) with its configuration directory.
 */
class Host private constructor(override val provider: ServiceProviderEntity) : Provider() {
  companion object : Contract<Host>(::Host) {
    /**
     * These calls register the keys while the companion initialises, which tryConform later
     * checks.
     */
    private val HostIdSpec = requires(servingHostKey)
    private val ConfigsPathSpec = requires(configsPathKey)

    /**
     * Linear scan over conforming hosts. If several share an id, the first one wins.
     */
    fun lookup(hostId: HostId): Host? = all().firstOrNull { it.hostId == hostId }
  }

  val hostId: HostId by HostIdSpec
  val configsPath: ProtocolPath? by ConfigsPathSpec

  override fun toString() = "Host#${provider.eid}"
}
