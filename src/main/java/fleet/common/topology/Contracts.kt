package fleet.common.topology

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.HostId
import fleet.api.topology.ApiKey
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.core.InstanceId
import fleet.util.logging.KLoggers
import kotlinx.serialization.KSerializer
import kotlin.properties.ReadOnlyProperty

/**
 * The typed view of one service provider that conforms to a contract.
 */
abstract class Provider {
  /**
   * The entity this typed view wraps. Service lookups and equality of meta keys go through it.
   */
  abstract val provider: ServiceProviderEntity
  /**
   * Keyed by MetaKey, a data class, so a key with the same name and serializer finds the same
   * entry.
   */
  val deserializedMeta: MutableMap<Contract.MetaKey<*>, Any?> = HashMap()
}

interface Service<A : RemoteApi<*>> {
  val api: A
  val provider: ServiceProviderEntity
}

/**
 * Valid only for services built by cachedService, which always creates a ServiceInstance.
 */
val Service<*>.meta: Any? get() = (this as ServiceInstance<*>).metaInternal

/**
 * The APIs and meta keys a provider must offer to be seen as a [P].
 */
abstract class Contract<P : Provider>(val constructor: (ServiceProviderEntity) -> P) {
  /**
   * A data class, so two keys are equal when name and serializer match.
   */
  data class MetaKey<V>(val key: String, val valueSerializer: KSerializer<V>)

  class ApiSpec<A : RemoteApi<*>>(val apiKey: ApiKey<A>) {
    /**
     * Requires that the provider offers apiKey. Conformance checks this, and otherwise !! throws.
     */
    val api: ReadOnlyProperty<Provider, A> = ReadOnlyProperty { provider, _ -> provider.service(apiKey)!!.api }
  }

  /**
   * Filled by requires() while a subclass initialises. tryConform reads whatever the list holds at
   * call time.
   */
  private val apis = ArrayList<ApiKey<*>>()
  private val keys = ArrayList<MetaKey<*>>()
  val requiredApis: Collection<ApiKey<*>> get() = apis
  val requiredKeys: Collection<MetaKey<*>> get() = keys

  protected fun <A : RemoteApi<*>> requires(api: ApiKey<A>): ApiSpec<A> {
    apis += api
    return ApiSpec(api)
  }

  @Suppress("UNCHECKED_CAST")
  protected fun <V> requires(key: MetaKey<V>): ReadOnlyProperty<Provider, V> {
    keys += key
    // Unchecked cast of the value the key's serializer decoded. It is null when the map has no
    // entry.
    return ReadOnlyProperty { provider, _ -> provider.deserializedMeta[key] as V }
  }

  fun <A : RemoteApi<*>> get(provider: Provider, spec: ApiSpec<A>): Service<A> = provider.service(spec.apiKey)!!

  companion object {
    val logger = KLoggers.logger(Contract::class)
  }
}

sealed class ConformResult {
  /**
   * Holds the decoded value of every required key, ready to copy into Provider.deserializedMeta.
   */
  data class Conformed(val deserializedMeta: Map<Contract.MetaKey<*>, Any?>) : ConformResult()
  /**
   * Lists everything absent. Both sets can be non-empty at once.
   */
  data class Mismatch(val missingApis: Set<ApiKey<*>>, val missingMeta: Set<Contract.MetaKey<*>>) : ConformResult()
}

interface ApiRegistration {
  fun <V> put(key: Contract.MetaKey<V>, value: V)
  fun <A : RemoteApi<M>, M> register(remoteApiDescriptor: RemoteApiDescriptor<A>, implementation: A, meta: M, metaSerializer: KSerializer<M>): InstanceId
}

val servingHostKey: Contract.MetaKey<HostId> = Contract.MetaKey("servingHost", HostId.serializer())

data class ContractIndexEntry(override val eid: EID) : Entity {
  companion object : EntityType<ContractIndexEntry>(ContractIndexEntry::class, ::ContractIndexEntry) {
    /**
     * Transient and unique: the contract object itself is the key, so one index entry exists per
     * contract instance.
     */
    val contractAttr = requiredTransient<Contract<*>>("contract", Indexing.UNIQUE)
  }
}

data class ContractMatch(override val eid: EID) : Entity {
  companion object : EntityType<ContractMatch>(ContractMatch::class, ::ContractMatch) {
    /**
     * A match goes when either its index entry or its provider is deleted, so stale instances
     * never stay in all().
     */
    val indexEntryAttr = requiredRef<ContractIndexEntry>("indexEntry", RefFlags.CASCADE_DELETE_BY)
    val providerAttr = requiredRef<ServiceProviderEntity>("provider", RefFlags.CASCADE_DELETE_BY)
    /**
     * Transient: the Provider object is kept in memory only.
     */
    val instanceAttr = requiredTransient<Provider>("instance")
  }
}
