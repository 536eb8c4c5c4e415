/*
 * Delegates to MorgaVaultCrypto.plaintextHash; the receiver client is never used, it only gives
 * the extension scope.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.MorgaVaultCrypto

internal fun MorgaCloudClient.plaintextHash(plaintext: String): String {
    return MorgaVaultCrypto.plaintextHash(plaintext)
}
