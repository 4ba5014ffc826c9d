package fleet.common.topology.impl

/**
 * Private object with no members.
 */
private object RegisterServiceProvider
