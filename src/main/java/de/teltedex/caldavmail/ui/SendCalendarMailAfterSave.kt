package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

/**
 * Sends the mail that belongs to a save once the event is stored. The event stays saved when the
 * mail fails: the failure shows apart from the save's own error, with [failureText] in front.
 */
internal suspend fun sendCalendarMailAfterSave(
    calendarMailError: MutableState<String?>,
    failureText: String,
    action: (suspend () -> Unit)?,
) {
    try {
        action?.invoke()
        calendarMailError.value = null
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        calendarMailError.value = "$failureText ${safeUiError(error)}".trim()
    }
}
