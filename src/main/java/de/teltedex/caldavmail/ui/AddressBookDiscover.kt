/*
 * Asks the default address book gateway to discover the books for a source, then writes either the
 * result or a UI error text into Compose state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.CardDavBook
import de.teltedex.caldavmail.domain.defaultAddressBookGateway
import java.util.concurrent.CancellationException

internal suspend fun discoverAddressBooks(
    requestedSource: AddressBookSource,
    discovered: MutableState<List<CardDavBook>>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        discovered.value = defaultAddressBookGateway().discover(requestedSource)
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancellation propagates instead of being shown as an error message.
        throw cancelled
    } catch (e: Exception) {
        error.value = safeUiError(e)
    } finally {
        busy.value = false
    }
}
