package de.teltedex.caldavmail.domain

/** Aktuelle serverseitige Vault-Envelope inklusive Metadaten. */
data class MorgaRemoteVault(
    val cipher: MorgaVaultCipher,
    val revision: Long,
    val updatedAt: String,
    val keyWrappings: List<MorgaVaultKeyWrapping>,
)
