/*
 * Decides whether a service provider entity meets a contract: each required API is registered for
 * it and each required metadata key is present. Conforming providers are wrapped in the contract's
 * typed instance. Contracts must first be registered as index entities with indexContract.
 * contractIndexer then pairs every provider with every index entry and records a ContractMatch for
 * each pair that conforms. all and each read those matches back through the index entry, so they
 * see only providers the indexer has already matched.
 */
package fleet.common.topology

import com.jetbrains.rhizomedb.EntityBuilder
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getRequired
import fleet.api.topology.ApiKey
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.Query
import fleet.kernel.rete.asQuery
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.intern
import fleet.kernel.rete.lookup
import fleet.kernel.rete.map
import fleet.kernel.rete.product
import fleet.rpc.RemoteApi
import kotlinx.serialization.json.Json
import org.jetbrains.annotations.ApiStatus

fun <T: RemoteApi<*>> Provider.service(key: ApiKey<T>): Service<T>? = provider.service(key)

/**
 * Builds a new instance on each call instead of reading a stored ContractMatch, and any decoding
 * exception from tryConform reaches the caller.
 */
fun <P: Provider> ServiceProviderEntity.conform(contract: Contract<P>): P? =
  when(val result = tryConform(this, contract)) {
    is ConformResult.Conformed -> {
      contract.constructor(this).apply {
        deserializedMeta.putAll(result.deserializedMeta)
      }
    }
    is ConformResult.Mismatch -> null
  }

fun <P: Provider> Provider.conform(contract: Contract<P>): P? =
  provider.conform(contract)

@Suppress("UNCHECKED_CAST")
fun <P: Provider> Contract<P>.all():Set<P> =
  entities(ContractMatch.indexEntryAttr, indexEntryOf(this)).map {
    it.getRequired(ContractMatch.instanceAttr) as P
  }.toSet()

/**
 * Reactive counterpart of all that follows matches as they are created, interned with this
 * contract as its key.
 */
@Suppress("UNCHECKED_CAST")
fun <P: Provider> Contract<P>.each():Query<P> =
  indexEntryOf(this).asQuery()
    .lookup(ContractMatch.indexEntryAttr)
    .map { it.getRequired(ContractMatch.instanceAttr) as P }
    .intern("eachContract", this)

fun <P: Provider> ContributionScope.indexContract(contractSpec: Contract<P>) {
  new(ContractIndexEntry) {
    fillIndexEntry(contractSpec, it)
  }
}

/**
 * Throws for any contract that indexContract never registered, so all and each fail rather than
 * return empty.
 */
private fun indexEntryOf(contract: Contract<*>): ContractIndexEntry =
  entity(ContractIndexEntry.contractAttr, contract) ?: error("Contract $contract is not indexed, register it with [indexContract]")

private fun fillIndexEntry(contract: Contract<*>, target: EntityBuilder.Target) {
  target[ContractIndexEntry.contractAttr] = contract
}

/**
 * Checks every service provider against every indexed contract and records a [ContractMatch]
 * for each provider that conforms.
 */
@ApiStatus.Internal
suspend fun contractIndexer() {
  product(ServiceProviderEntity.each(), ContractIndexEntry.each())
    .collect { (provider, index) ->
      val contract = index.getRequired(ContractIndexEntry.contractAttr)
      val name = "${provider.fullPresentableName}(${provider.providerId})"
      // An exception for one provider and contract pair is logged and skipped, so collection
      // continues with the other pairs.
      runCatching { tryConform(provider, contract) }.onSuccess { result ->
        when (result) {
          is ConformResult.Conformed -> {
            change {
              Contract.logger.trace { "$name conforms to $contract, creating a match" }
              new(ContractMatch) {
                it[ContractMatch.indexEntryAttr] = index
                it[ContractMatch.providerAttr] = provider
                it[ContractMatch.instanceAttr] = contract.constructor(provider).apply {
                  deserializedMeta.putAll(result.deserializedMeta)
                }
              }
            }
          }

          is ConformResult.Mismatch -> {
            Contract.logger.trace {
              "$name does not conform to $contract, missing apis: ${result.missingApis.map { it.descriptor.fqn }}, missing keys: ${result.missingMeta.map { it.key }}"
            }
          }
        }
      }.onFailure { throwable ->
          Contract.logger.error(throwable) { "Failed while trying to conform $name to $contract" }
        }
    }
}

@ApiStatus.Internal
fun tryConform(provider: ServiceProviderEntity, contract: Contract<*>): ConformResult {
  val missingApis = contract.requiredApis.filter {
    // An API counts as present only if a ServiceEntity is indexed under this provider's id paired
    // with the API's fully qualified name.
    entity(ServiceEntity.Provider2apiFqnIndexAttr, provider.providerId to it.descriptor.fqn) == null
  }.toSet()
  val missingMeta = contract.requiredKeys.filter {
    // A null meta map makes every required key count as missing.
    provider.meta?.containsKey(it.key) != true
  }.toSet()
  // Values are decoded even on a mismatch but returned only when the provider conforms. A present
  // key holding malformed JSON throws here.
  val knownKeys = contract.requiredKeys.mapNotNull { key ->
    provider.meta?.get(key.key)?.let { jsonElement -> key to Json.decodeFromJsonElement(key.valueSerializer, jsonElement) }
  }.toMap()
  // For example, if the contract requires APIs A and B and key k, a provider offering only A with
  // k set yields Mismatch({B}, {}).
  return if (missingApis.isEmpty() && missingMeta.isEmpty()) {
    ConformResult.Conformed(knownKeys)
  } else {
    ConformResult.Mismatch(missingApis, missingMeta)
  }
}
