package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.MorgaVaultCrypto

/**
 * Creates a new vault from plaintext and password and returns domain types only.
 */
internal fun MorgaCloudClient.prepareVault(plaintext: String, password: String): MorgaPreparedVault =
    MorgaVaultCrypto.create(plaintext, password).toDomain()
