package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaVaultCrypto

/**
 * Delegates unchanged, so the hash always matches MorgaVaultCrypto.plaintextHash.
 */
internal fun AndroidMorgaCloudService.plaintextHash(plaintext: String): String {
    return MorgaVaultCrypto.plaintextHash(plaintext)
}
