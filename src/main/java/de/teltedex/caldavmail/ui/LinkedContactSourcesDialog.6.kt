/*
 * Runs a suspend action on the scope, blocking overlapping runs with a busy flag, showing failures
 * as a localized error and then reloading the target's links.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.ContactSourceLink
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun perform(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    i18n: MorgaI18n,
    target: BookSelection,
    links: MutableState<List<ContactSourceLink>>,
    blockedLinks: MutableState<Map<String, String>>,
    cardDavChoices: MutableState<List<ContactCardDavOrigin>>,
    action: suspend () -> Unit,
) {
    // A call while a run is active is dropped, not queued.
    if (busy.value) return
    busy.value = true
    // Old error and status are cleared so only this run's messages show.
    error.value = null
    status.value = null
    scope.launch {
        try {
            try {
                action()
            } catch (caught: CancellationException) {
                // Rethrown so cancellation ends the coroutine instead of showing as an error.
                throw caught
            } catch (caught: Exception) {
                error.value = message(i18n, caught)
            } finally {
                // Reload the links before clearing busy, whatever the outcome.
                readLinks(target, links, blockedLinks, cardDavChoices, error, i18n)
            }
        } finally {
            // The outer finally clears busy even if readLinks throws, so the flag cannot stay set.
            busy.value = false
        }
    }
}
