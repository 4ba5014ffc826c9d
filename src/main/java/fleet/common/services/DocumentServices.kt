/*
 * Keeps one DocumentServiceInfoEntity per document and service provider, recording which API
 * instances that provider serves for the document and which shared project roots apply.
 * updateOrCreateDocumentStatus resolves an incoming DocumentStatus and either creates that entity
 * in the provider's partition or overwrites its two mutable attributes. documentServices and
 * singleDocumentService read every entity attached to a document and turn the instance id for one
 * API into a cached Service. documentStatusUpdates produces DocumentStatus values from documents
 * whose code profile media type matches.
 */
package fleet.common.services

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.partition
import fleet.api.DocumentStatus
import fleet.api.topology.ApiFqn
import fleet.api.topology.ApiKey
import fleet.api.topology.fqn
import fleet.api.workspace.document.MediaType
import fleet.common.document.DocumentCodeProfileEntity
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Service
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.cachedService
import fleet.common.topology.serviceById
import fleet.kernel.byUidOrNull
import fleet.kernel.deprecatedUid
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.lookup
import fleet.kernel.rete.queryMany
import fleet.kernel.rete.rawMap
import fleet.rpc.RemoteApi
import fleet.rpc.core.InstanceId
import fleet.util.logging.KLoggers
import kotlinx.coroutines.flow.Flow
import org.jetbrains.annotations.ApiStatus

private val logger by lazy { KLoggers.logger(DocumentServiceInfoEntity::class) }

/**
 * Looks up by the pair of document uid and provider uid, the same pair written into keyAttr on
 * creation; returns null when no entity holds that pair.
 */
private fun findDocumentServiceInfo(
  document: DocumentEntity,
  serviceProviderEntity: ServiceProviderEntity,
): DocumentServiceInfoEntity? =
  DocumentServiceInfoEntity.keyAttr.entity(document.uid to serviceProviderEntity.deprecatedUid())

@ApiStatus.Internal
public fun ChangeScope.updateOrCreateDocumentStatus(
  documentStatus: DocumentStatus,
  serviceProvider: ServiceProviderEntity,
): Unit =
  run {
    logger.trace { "UpdateOrCreate apis for document ${documentStatus.uid} apis=${documentStatus.apis}" }
    // A status for an unknown document uid is dropped without creating anything.
    val document: DocumentEntity = documentStatus.uid.byUidOrNull() ?: return
    // Project ids with no matching SharedProjectRootEntity are skipped rather than failing the
    // whole update.
    val sharedProjectRoots: Set<SharedProjectRootEntity> = documentStatus.projects.mapNotNull(SharedProjectRootEntity.idAttr::entity).toSet()
    val existingServiceInfo: DocumentServiceInfoEntity? = findDocumentServiceInfo(
      document = document,
      serviceProviderEntity = serviceProvider,
    )
    when (existingServiceInfo) {
      null -> DocumentServiceInfoEntity(
        document = document,
        serviceProviderEntity = serviceProvider,
        apis = documentStatus.apis,
        sharedProjectRootEntities = sharedProjectRoots
      )
      else -> {
        // Both attributes are replaced whole, so an API absent from the new status disappears
        // instead of being kept from the old map.
        existingServiceInfo[DocumentServiceInfoEntity.sharedProjectRootEntitiesAttr] = sharedProjectRoots
        existingServiceInfo[DocumentServiceInfoEntity.apisAttr] = documentStatus.apis
      }
    }
  }

// The entity is created in the partition of its service provider.
public fun ChangeScope.DocumentServiceInfoEntity(
  document: DocumentEntity,
  serviceProviderEntity: ServiceProviderEntity,
  apis: Map<ApiFqn, InstanceId>,
  sharedProjectRootEntities: Set<SharedProjectRootEntity>,
): DocumentServiceInfoEntity =
  withDefaultPart(partition(serviceProviderEntity.eid)) {
    new(DocumentServiceInfoEntity) {
      it[DocumentServiceInfoEntity.apisAttr] = apis
      it[DocumentServiceInfoEntity.sharedProjectRootEntitiesAttr] = sharedProjectRootEntities
      // This pair must match what findDocumentServiceInfo builds, or later updates would not find
      // the entity and would create a second one for the same document and provider.
      it[DocumentServiceInfoEntity.keyAttr] = document.uid to serviceProviderEntity.deprecatedUid()
      it[DocumentServiceInfoEntity.serviceProviderEntityAttr] = serviceProviderEntity
      it[DocumentServiceInfoEntity.documentEntityAttr] = document
    }
  }

public fun <A : RemoteApi<*>> singleDocumentService(apiKey: ApiKey<A>, editorEntity: EditorEntity): Service<A>? =
  singleDocumentService(apiKey, editorEntity.document)

/**
 * Returns null when no provider serves the API; with several, the one picked follows the iteration
 * order of documentServices' set.
 */
public fun <A : RemoteApi<*>> singleDocumentService(apiKey: ApiKey<A>, document: DocumentEntity): Service<A>? =
  documentServices(apiKey, document).firstOrNull()

public fun <A : RemoteApi<*>> documentServices(apiKey: ApiKey<A>, editorEntity: EditorEntity): Set<Service<A>> =
  documentServices(apiKey, editorEntity.document)

/**
 * Providers whose apis map lacks this fqn, or whose instance id no longer resolves to a service,
 * are skipped; toSet collapses equal Service values.
 */
public fun <A : RemoteApi<*>> documentServices(apiKey: ApiKey<A>, documentEntity: DocumentEntity): Set<Service<A>> =
  DocumentServiceInfoEntity.documentEntityAttr.entities(documentEntity).mapNotNull { documentServiceInfoEntity ->
    val serviceEntityId =
      documentServiceInfoEntity.apis[apiKey.fqn] ?: return@mapNotNull null  // todo: handle exceptions, providers crashed, return gracefully with error
    val serviceEntity = serviceById(serviceEntityId) ?: return@mapNotNull null
    cachedService(apiKey, serviceEntity)
  }.toSet()

/**
 * Every document whose code profile media type is in the supplied list yields a status carrying
 * the same apis map and an empty third argument.
 */
public fun documentStatusUpdates(
  apis: Map<ApiFqn, InstanceId>,
  mediaTypes: () -> List<MediaType>,
): Flow<DocumentStatus> =
  queryMany {
    mediaTypes().toSet()
  }.lookup(
    DocumentCodeProfileEntity.mediaTypeAttr
  ).rawMap { matchedScope ->
    DocumentStatus(
      matchedScope.value.document.uid,
      apis,
      emptyList()
    )
  }.asValuesFlow()
