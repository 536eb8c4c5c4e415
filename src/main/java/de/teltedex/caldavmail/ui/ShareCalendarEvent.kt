/*
 * Runs a share action, shows any failure other than cancellation as a share error, and clears the
 * sharing flag afterwards.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun shareCalendarEvent(
    onShare: suspend () -> Unit,
    shareError: MutableState<String?>,
    sharing: MutableState<Boolean>,
) {
    try {
        onShare()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        shareError.value = error.safeUiError()
    } finally {
        sharing.value = false
    }
}
