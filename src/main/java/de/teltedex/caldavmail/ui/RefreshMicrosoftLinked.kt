/*
 * Marks a Microsoft account as linked when the credentials stored under its key match its email. A
 * missing key or email leaves the flag unchanged, and load failures give false.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.MicrosoftMailCredentialStore

import java.util.concurrent.CancellationException

suspend fun refreshMicrosoftLinked(
    microsoftKey: String?,
    microsoftEmail: String?,
    microsoftStore: MicrosoftMailCredentialStore,
    microsoftLinked: MutableState<Boolean>,
) {
    if (microsoftKey == null || microsoftEmail == null) {
        return
    }
    microsoftLinked.value = try {
        val credentials = microsoftStore.load(microsoftKey)
        // A missing credential entry also counts as unlinked.
        credentials != null && credentials.matches(microsoftEmail)
    } catch (e: CancellationException) {
        // Cancellation propagates instead of becoming false.
        throw e
    } catch (e: Exception) {
        false
    }
}
