/*
 * Refuses every rollback recovery request by throwing IllegalStateException instead of
 * dispatching.
 */
package de.teltedex.caldavmail.domain

internal suspend fun requestRollbackRecovery(binding: DavDeviceBinding, operation: DavDeviceOperation): Unit =
    error("Rollback recovery must not dispatch")
