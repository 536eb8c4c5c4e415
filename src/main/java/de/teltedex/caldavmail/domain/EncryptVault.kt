/*
 * Encrypts plaintext for a vault id with the given key through MorgaVaultCrypto.encryptWithKey and
 * maps the result into the domain cipher type.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.MorgaVaultCrypto

internal suspend fun MorgaCloudClient.encryptVault(
    vaultId: String,
    plaintext: String,
    vaultKey: String,
): MorgaVaultCipher =
    MorgaVaultCrypto.encryptWithKey(vaultId, plaintext, vaultKey).toDomain()
