package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.MorgaVaultCrypto

/**
 * Hands the record id, plaintext and key to MorgaVaultCrypto, then converts its result to the
 * domain MorgaVaultCipher.
 */
internal suspend fun MorgaCloudClient.encryptCalendarOriginal(
    recordId: String,
    plaintext: String,
    vaultKey: String,
): MorgaVaultCipher =
    MorgaVaultCrypto.encryptCalendarOriginal(recordId, plaintext, vaultKey).toDomain()
