/*
 * Asks the suggestion gateway for contacts permission and mirrors the result into a Compose state
 * flag.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactSuggestionGateway
import java.util.concurrent.CancellationException

private class ContactsPermissionRequest(
    private val gateway: ContactSuggestionGateway,
    private val contactsAvailable: MutableState<Boolean>,
) {
    suspend fun requestContacts() {
        try {
            val granted = gateway.requestPermission()
            contactsAvailable.value = granted
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            contactsAvailable.value = false
        }
    }
}
