/*
 * Sync status: idle, running a named phase, completed at epoch millis, or failed.
 */
package de.teltedex.caldavmail.domain

sealed interface SyncState {
    data object Idle : SyncState
    data class Running(val phase: String) : SyncState
    data class Completed(val completedAtEpochMillis: Long) : SyncState
    data class Failed(val message: String, val canRetry: Boolean) : SyncState
}
