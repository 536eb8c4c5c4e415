/*
 * Encrypts a calendar record's source plaintext with a vault key through MorgaVaultCrypto and maps
 * the result into the domain cipher type.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.MorgaVaultCrypto

internal suspend fun MorgaCloudClient.encryptCalendarSource(
    recordId: String,
    plaintext: String,
    vaultKey: String,
): MorgaVaultCipher =
    MorgaVaultCrypto.encryptCalendarSource(recordId, plaintext, vaultKey).toDomain()
