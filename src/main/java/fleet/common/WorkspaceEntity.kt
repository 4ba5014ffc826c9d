/*
 * Creates and looks up the workspace record in the shared database, along with the records
 * attached to it: its id, publishing data, direct-access address and smart-mode initiation type.
 * initWorkspaceEntity reuses a workspace found by singleOrNull or creates one, then attaches the
 * id and publishing records. The lookups read those records back, and the suspending waiters block
 * until a lookup returns non-null. predefinedName builds a display name from a ShipState, trying
 * root names first, then open-file and scratch names, then a fixed default.
 */
package fleet.common

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.SharedPart
import com.jetbrains.rhizomedb.entity
import fleet.api.HostId
import fleet.api.Os
import fleet.api.WorkspaceId
import fleet.api.separator
import fleet.dock.api.ShipState
import fleet.dock.connectors.openFiles
import fleet.dock.connectors.os
import fleet.dock.connectors.roots
import fleet.dock.connectors.scratchNames
import fleet.kernel.Durable
import fleet.kernel.shared
import fleet.kernel.waitForNotNull
import fleet.reporting.shared.tracing.spannedScope
import fleet.rpc.relay.LobbyAddress

/**
 * Throws when no id record points at this workspace, which is the case until initWorkspaceEntity
 * has run.
 */
val WorkspaceEntity.workspaceId: WorkspaceId
  get() = entity(WorkspaceIdEntity.workspaceAttr, this@workspaceId)!!.workspaceId

/**
 * Null until initDirectAccessAddress has attached an address record to this workspace.
 */
val WorkspaceEntity.directAccessAddress: WorkspaceAddress?
  get() = entity(WorkspaceDirectAddress.workspaceAttr, this@directAccessAddress)?.let {
    WorkspaceAddress(it.ip, it.port, it.secret)
  }

fun ChangeScope.initWorkspaceEntity(
  name: String?,
  workspaceId: WorkspaceId,
  workspaceHostId: HostId,
  lobbyAddress: String,
): WorkspaceEntity {
  // A reused workspace keeps the name and host id it was created with; the lines after the inserts
  // overwrite the name and check the host id.
  val ws = WorkspaceEntity
    .singleOrNull()
    ?: shared {
      new(WorkspaceEntity) {
        WorkspaceEntity.name += name
        WorkspaceEntity.workspaceHostId += workspaceHostId
        Durable.storageKey += workspaceDbStorageKey
      }
    }
  // The id record is created on every call, including when an existing workspace is reused, so
  // calling this twice in one database fails on the unique workspace reference and changes nothing.
  withDefaultPart(SharedPart) {
    new(WorkspaceIdEntity) {
      WorkspaceIdEntity.workspace += ws
      WorkspaceIdEntity.workspaceId += workspaceId
    }
  }

  // Like the id record, this publishing record is created on every call, starting with a null
  // published value.
  withDefaultPart(SharedPart) {
    new(WorkspacePublishingDataEntity) {
      WorkspacePublishingDataEntity.workspace += ws
      WorkspacePublishingDataEntity.lobbyAddress += LobbyAddress(lobbyAddress)
      WorkspacePublishingDataEntity.published += null
    }
  }

  // Needed for a reused workspace, because new() above sets the name only when the workspace is
  // created.
  ws.name = name
  // Fails when the workspace that was found was created for a different host.
  require(ws.workspaceHostId == workspaceHostId) {
    "Cannot restore old workspace on the new host [${ws.workspaceHostId} != ${workspaceHostId}]"
  }

  return ws
}

fun ChangeScope.setSmartModeInitiationType(ws: WorkspaceEntity, initType: SmartModeInitiationReason) {
  // If a record for this workspace already exists, it is updated in place; otherwise one is
  // created.
  val smartModeType = entity(SmartModeInitiationTypeEntity.workspaceAttr, ws)
  if (smartModeType != null) {
    smartModeType.smartModeInitiationType = initType
  }
  else {
    withDefaultPart(SharedPart) {
      new(SmartModeInitiationTypeEntity) {
        SmartModeInitiationTypeEntity.workspace += ws
        SmartModeInitiationTypeEntity.smartModeInitiationType += initType
      }
    }
  }
}


/**
 * Unlike setSmartModeInitiationType, this does not look for an existing record and always creates
 * a new one.
 */
fun ChangeScope.initDirectAccessAddress(workspace: WorkspaceEntity, ip: String, port: Int, secret: String) {
  withDefaultPart(SharedPart) {
    new(WorkspaceDirectAddress) {
      WorkspaceDirectAddress.ip += ip
      WorkspaceDirectAddress.port += port
      WorkspaceDirectAddress.secret += secret
      WorkspaceDirectAddress.workspace += workspace
    }
  }
}

fun maybeWorkspacePublishingData(): WorkspacePublishingDataEntity? = WorkspacePublishingDataEntity.singleOrNull()

fun workspace(workspaceId: WorkspaceId): WorkspaceEntity? =
  entity(WorkspaceIdEntity.workspaceIdAttr, workspaceId)?.workspace

fun currentWorkspaceOrDie(): WorkspaceEntity = currentWorkspace()!!

fun currentWorkspace(): WorkspaceEntity? = WorkspaceEntity.singleOrNull()

suspend fun waitForWorkspacePublishingData(): WorkspacePublishingDataEntity =
  spannedScope("waitForWorkspacePublishingData") { waitForNotNull(::maybeWorkspacePublishingData) }

suspend fun waitForCurrentWorkspace(): WorkspaceEntity =
  waitForNotNull(::currentWorkspace)

/**
 * Example: roots named "b" and "a" give "a, b". With no roots, an open file "/x/y.kt" and a
 * scratch named "s" give "y.kt, s" when the separator is '/'.
 */
fun ShipState.predefinedName(): String {
  // falls back to the local separator when the ship's OS is unknown or unparsable
  val separator = runCatching { os?.let { Os.valueOf(it).separator } }.getOrNull()
                  ?: Os.local().separator
  nameFromRoots()?.let { return it }
  nameFromOpenFiles(separator)?.let { return it }
  return "Untitled workspace"
}

/**
 * Null only when there are no roots, which lets the caller fall through to open files.
 */
private fun ShipState.nameFromRoots(): String? {
  val rootNames = roots.takeIf { it.isNotEmpty() }?.map {
    it.name
  }?.sorted() ?: return null
  return rootNames.joinToString(", ")
}

/**
 * Each path is cut to the text after its last separator; a path without the separator is kept
 * whole.
 */
private fun ShipState.nameFromOpenFiles(separator: Char): String? {
  return (openFiles.map {
    it.substringAfterLast(separator)
  } + scratchNames).takeIf { it.isNotEmpty() }?.joinToString(", ")
}
