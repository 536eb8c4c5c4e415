/*
 * Unwraps the vault password key from the given wrappings and password on the IO dispatcher, after
 * converting each wrapping to its protocol form.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.MorgaVaultCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MorgaCloudClient.unwrapVaultPasswordKey(
    wrappings: List<MorgaVaultKeyWrapping>,
    password: String,
): String = withContext(Dispatchers.IO) {
    MorgaVaultCrypto.unwrapPasswordKey(wrappings.map { it.toProtocolWrapping() }, password)
}
