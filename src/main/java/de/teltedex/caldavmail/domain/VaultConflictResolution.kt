/*
 * Records which conflict choice was made for a key at a given revision.
 */
package de.teltedex.caldavmail.domain

data class VaultConflictResolution(
    val key: String,
    val revision: Long,
    val choice: VaultConflictChoice,
)
