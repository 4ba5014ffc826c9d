package fleet.common.undo

/**
 * Tells Command who created it
 */
sealed class CommandOrigin
