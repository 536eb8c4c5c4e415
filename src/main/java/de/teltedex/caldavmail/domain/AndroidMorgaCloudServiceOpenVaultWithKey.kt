package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.MorgaVaultCrypto

/**
 * Opening is done by MorgaVaultCrypto; this only maps between domain and protocol types.
 */
internal fun MorgaCloudClient.openVaultWithKey(vault: MorgaRemoteVault, vaultKey: String): MorgaOpenedVault =
    MorgaVaultCrypto.openWithKey(vault.toProtocol(), vaultKey).toDomain()
