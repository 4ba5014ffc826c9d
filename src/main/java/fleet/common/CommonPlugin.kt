package fleet.common

import fleet.common.ai.AiCommonEntityTypeProvider
import fleet.common.backend.ExternalLibrariesEntityTypeProvider
import fleet.common.document.DocumentCodeProfileEntity
import fleet.common.document.DocumentEntityEntityTypeProvider
import fleet.common.document.DocumentFileEntityEntityTypeProvider
import fleet.common.document.DocumentFileWorkerEntity
import fleet.common.document.EditLogEntity
import fleet.common.document.EditorConfigEntity
import fleet.common.document.EditorEntity
import fleet.common.fs.ExcludedDirectoryEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.fus.CustomValidationEntity
import fleet.common.fus.EventLogGroupEntity
import fleet.common.fus.StateReportersEntity
import fleet.common.notifications.SharedExceptionsEntityTypeProvider
import fleet.common.places.PlaceCollectionEntity
import fleet.common.places.PlaceCollectionSessionEntity
import fleet.common.services.DocumentServiceInfoEntity
import fleet.common.settings.SettingDefaultsEntity
import fleet.common.settings.SettingsChangerEntity
import fleet.common.settings.SettingsEntityEntityTypeProvider
import fleet.common.topology.ContractIndexEntry
import fleet.common.topology.ContractMatch
import fleet.common.topology.Filesystem
import fleet.common.topology.Host
import fleet.common.topology.ServiceEntityEntityTypeProvider
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.TopologyEndpointEntity
import fleet.common.topology.contractIndexer
import fleet.common.topology.impl.DirectConnectionMarker
import fleet.common.topology.impl.DispatchMarker
import fleet.common.topology.impl.ImplementationContainer
import fleet.common.topology.indexContract
import fleet.common.undo.UndoCommandsEntityTypeProvider
import fleet.common.user.UserEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import kotlinx.coroutines.launch

/**
 * The module's plugin: registers its entity types, indexes the Filesystem and Host contracts and keeps the contract
 * indexer running for as long as the plugin is loaded.
 */
class CommonPlugin : Plugin {
  override val key: Plugin.Key = Plugin.Key("fleet.common")

  override fun ContributionScope.load() {
    // ContractIndexEntry is among these types, so registering them first lets indexContract store
    // its entries.
    register(*entityTypes.toTypedArray())
    indexContract(Filesystem)
    indexContract(Host)
    // The indexer runs in the plugin's coroutine scope and stops when that scope is cancelled, not
    // when load returns.
    coroutineScope.launch { contractIndexer() }
  }

  companion object {
    /**
     * Built once from each provider's types plus the entities listed here. A type left out of this
     * list is never registered, and Main prints its size.
     */
    internal val entityTypes = listOf(
      AiCommonEntityTypeProvider, ExternalLibrariesEntityTypeProvider, DocumentEntityEntityTypeProvider,
      DocumentFileEntityEntityTypeProvider, SharedExceptionsEntityTypeProvider, SettingsEntityEntityTypeProvider,
      ServiceEntityEntityTypeProvider, UndoCommandsEntityTypeProvider,
    ).flatMap { it.getEntityTypes() } + listOf(
      WorkspaceEntity, WorkspaceIdEntity, WorkspacePublishingDataEntity, WorkspaceDirectAddress,
      SmartModeInitiationTypeEntity, EditLogEntity, EditorConfigEntity, DocumentFileWorkerEntity,
      DocumentCodeProfileEntity, EditorEntity, UserEntity, DocumentServiceInfoEntity, SharedProjectRootEntity,
      SharedProjectRootStatusEntity, ExcludedDirectoryEntity, SettingsChangerEntity, SettingDefaultsEntity,
      ServiceProviderEntity, TopologyEndpointEntity, ContractIndexEntry, ContractMatch, DispatchMarker,
      DirectConnectionMarker, ImplementationContainer, StateReportersEntity, CustomValidationEntity,
      EventLogGroupEntity, PlaceCollectionEntity, PlaceCollectionSessionEntity,
    )
  }
}
