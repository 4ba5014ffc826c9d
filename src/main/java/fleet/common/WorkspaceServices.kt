package fleet.common

import fleet.api.WorkspaceRootApi
import fleet.api.workspace.document.DocumentApi
import fleet.common.topology.all
import fleet.kernel.waitForNotNull

/**
 * Returns the only element, or null when there is none.
 * Throws [IllegalArgumentException] when there is more than one.
 */
private inline fun <T> Iterable<T>.singleOrNullOrThrow(): T? {
    var single: T? = null
    // found, not single, marks a match, so a matching null element is still counted and a second
    // one still throws.
    var found = false
    for (element in this) {
        // Fails on the second element, before the rest are read; the message shows the kept
        // element and the new one.
        require(!found) { "Collection contains more than one matching element: $single, $element" }
        single = element
        found = true
    }
    return single
}

public fun workspaceRootService(): WorkspaceRootApi? {
    // Null when no WorkspaceRootApi is registered. Two or more throw IllegalArgumentException.
    return all(WorkspaceRootApi).singleOrNullOrThrow()?.api
}

/**
 *  The single registered document service.
 *
 *  Return value null means no document service is registered;
 *  more than one registered service is an error.
 */
public fun workspaceDocumentService(): DocumentApi? {
    return all(DocumentApi).singleOrNullOrThrow()?.api
}

/**
 * Suspends until exactly one document service is registered. If a check finds two, the exception
 * ends the wait.
 */
public suspend fun waitForWorkspaceDocumentService(): DocumentApi {
    // The lookup runs again each time waitForNotNull checks, so a service registered later is
    // picked up.
    return waitForNotNull { all(DocumentApi).singleOrNullOrThrow()?.api }
}
