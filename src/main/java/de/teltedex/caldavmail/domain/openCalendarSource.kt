/*
 * Follows the same path as openCalendarOriginal, but for the calendar source: the cipher is
 * converted to protocol form and opened by MorgaVaultCrypto.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.MorgaVaultCrypto

internal suspend fun MorgaCloudClient.openCalendarSource(recordId: String, cipher: MorgaVaultCipher, vaultKey: String): String =
    MorgaVaultCrypto.openCalendarSource(recordId, cipher.toProtocol(), vaultKey)
