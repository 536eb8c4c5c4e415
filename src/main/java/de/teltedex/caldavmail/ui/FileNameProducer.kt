/*
 * Sets a produced Compose state to the exchange file's display name, or an empty string when it
 * has none.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.ProduceStateScope

private class FileNameProducer(
    private val externalExchangeFile: ExternalExchangeFile,
) {
    suspend fun ProduceStateScope<String>.produceFileName() {
        value = externalExchangeFile.displayName().orEmpty()
    }
}
