package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.MorgaVaultCrypto

/**
 * Same mapping as openVaultWithKey, but the vault is opened from a password.
 */
internal fun MorgaCloudClient.openVaultWithPassword(vault: MorgaRemoteVault, password: String): MorgaOpenedVault =
    MorgaVaultCrypto.openWithPassword(vault.toProtocol(), password).toDomain()
