/*
 * Opens a calendar event attachment and records the result in a shared error state, clearing it on
 * success.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarEventAttachment
import java.util.concurrent.CancellationException

internal suspend fun openCalendarEventAttachment(
    onOpenAttachment: suspend (CalendarEventAttachment) -> Unit,
    attachment: CalendarEventAttachment,
    attachmentError: MutableState<String?>,
) {
    try {
        onOpenAttachment(attachment)
        attachmentError.value = null
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as an attachment error.
        throw error
    } catch (error: Exception) {
        attachmentError.value = error.safeUiError()
    }
}
