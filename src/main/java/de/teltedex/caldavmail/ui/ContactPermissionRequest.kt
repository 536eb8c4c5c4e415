/*
 * Requests contact permission through the gateway and then flags it as resolved in shared Compose
 * state, so callers stop waiting even when the request fails.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactSuggestionGateway
import java.util.concurrent.CancellationException

internal class ContactPermissionRequest(
    private val gateway: ContactSuggestionGateway,
    private val permissionResolvedState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            gateway.requestPermission()
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation still propagates, and the finally block still
            // sets the flag.
            throw cancelled
        } catch (ignored: Exception) {
            // A failed request still counts as resolved.
        } finally {
            permissionResolvedState.value = true
        }
    }
}
