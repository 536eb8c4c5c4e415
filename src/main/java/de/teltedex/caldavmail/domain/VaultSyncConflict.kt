package de.teltedex.caldavmail.domain

/** A setting was changed on both the device and in the vault for the same vault revision. */
class VaultSyncConflict(
    val key: String,
    val revision: Long,
    val label: String?,
    val deviceTimeZone: String? = null,
    val vaultTimeZone: String? = null,
) : IllegalStateException("cloud.vault_conflict")
