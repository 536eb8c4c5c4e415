/*
 * Confirms the time zone picked in a settings dialog. Success dismisses the dialog, a false result
 * shows a changed-zone message, and failures become error text.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.PreferencesStore
import de.teltedex.caldavmail.domain.UserTimeZoneSetting
import de.teltedex.caldavmail.domain.confirmUserTimeZone

import java.util.concurrent.CancellationException

internal suspend fun confirmUserTimeZoneChange(
    store: PreferencesStore,
    setting: UserTimeZoneSetting,
    i18n: MorgaI18n,
    selectedId: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onDismiss: () -> Unit,
) {
    try {
        val id = selectedId.value
        if (confirmUserTimeZone(store, setting, id)) {
            onDismiss()
        } else {
            error.value = i18n.text("settings.user_time_zone_changed")
        }
    } catch (failure: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing the cancellation as
        // an error.
        throw failure
    } catch (failure: Exception) {
        // Messages that are localisation keys are shown translated; anything else is sanitised.
        val key = failure.message?.takeIf { it.startsWith("settings.user_time_zone_") }
        error.value = key?.let { i18n.text(it) } ?: safeUiError(failure)
    } finally {
        // Runs on success, failure and cancellation alike, so the dialog is never left stuck as
        // busy.
        busy.value = false
    }
}
