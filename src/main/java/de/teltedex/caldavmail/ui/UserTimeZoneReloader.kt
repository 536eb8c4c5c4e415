/*
 * For each emitted revision, reloads stored preferences and copies only their user time zone into
 * the shared mail preferences state. Load and apply failures are logged as warnings rather than
 * ending collection.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.PreferencesStore
import de.teltedex.caldavmail.domain.refreshWorkspaceWidgetLabels

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class UserTimeZoneReloader(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
    private val mailPreferences: MutableState<MailPreferences>,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        val revision = value
        val newerPreferences = try {
            preferencesStore.load()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            diagnosticService.warning("settings.user_time_zone.reload", error.safeUiError())
            // Without loaded preferences there is nothing to apply, so this emission stops here.
            return@emit
        }
        try {
            val newTimeZone = newerPreferences.userTimeZone
            mailPreferences.value = mailPreferences.value.copy(userTimeZone = newTimeZone)
            // A revision of 0 only updates the time zone. Any larger value, such as 3, also
            // refreshes the workspace widget labels.
            if (revision > 0L) refreshWorkspaceWidgetLabels()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            diagnosticService.warning("settings.user_time_zone.reload", error.safeUiError())
        }
    }
}
