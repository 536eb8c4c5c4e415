package de.teltedex.caldavmail.domain

/** Lokal vorbereitete Vault-Envelope mit Schlüssel-Wrapping, Vault-Schlüssel und Klartext-Hash. */
data class MorgaPreparedVault(
    val cipher: MorgaVaultCipher,
    val keyWrapping: MorgaVaultKeyWrapping,
    val vaultKey: String,
    val plaintextHash: String,
)
