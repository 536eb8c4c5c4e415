package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaVaultCrypto

/**
 * Keyed by vaultId rather than a record id, and uses the generic encryptWithKey routine.
 */
suspend fun encryptVault(
    vaultId: String,
    plaintext: String,
    vaultKey: String,
): MorgaVaultCipher =
    MorgaVaultCrypto.encryptWithKey(vaultId, plaintext, vaultKey).toDomain()
