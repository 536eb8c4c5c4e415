/*
 * Cancels a reconnect setup whose direction change has not started: it clears the shown failure,
 * then has a direction controller, built from the bindings, device, source reader and originals,
 * abort that binding's unstarted change.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

/** Drops a reconnect setup whose direction change has not started; the binding stays detached. */
internal suspend fun reconnectCancelAction(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    source: DavDeviceCalendarSourceReader,
    originals: CalendarOriginalDocuments,
    binding: DavDeviceBinding,
    failureState: MutableState<String?>,
) {
    // Cleared first, so a failure from an earlier step does not stay on screen after the cancel.
    failureState.value = null
    // The controller is built fresh for this one call, and the abort is keyed by both the
    // binding's id and its generation.
    DavDeviceCalendarDirectionController(bindings, device, source, originals).abortUnstarted(binding.id, binding.generation)
}
