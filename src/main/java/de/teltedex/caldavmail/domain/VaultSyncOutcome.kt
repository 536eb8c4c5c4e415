package de.teltedex.caldavmail.domain

/**
 * One run of the automatic vault sync: whose vault it was, the snapshot the device took over from
 * the vault (null when nothing came in) and the conflict that needs the user's choice, if any.
 */
data class VaultSyncOutcome(
    val userId: String,
    val snapshot: MorgaVaultSnapshot? = null,
    val conflict: VaultSyncConflict? = null,
)
