/*
 * Opens a record's calendar original with the vault key by converting the domain cipher to its
 * protocol form and passing both to MorgaVaultCrypto.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.MorgaVaultCrypto

internal suspend fun MorgaCloudClient.openCalendarOriginal(recordId: String, cipher: MorgaVaultCipher, vaultKey: String): String =
    MorgaVaultCrypto.openCalendarOriginal(recordId, cipher.toProtocol(), vaultKey)
