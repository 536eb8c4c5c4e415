/*
 * Collects settings-tab selections from a flow and writes each tab's name to the preferences
 * store. The given Ref holds the last persisted name, so a repeated value causes no write.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

internal class SettingsTabCollector(
    private val persisted: Ref.ObjectRef<String>,
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<SettingsTab> {
    // Saves the selected tab only when it differs from the last persisted one.
    override suspend fun emit(value: SettingsTab) {
        if (persisted.element != value.name) {
            try {
                preferencesStore.saveUiValue("last-settings-tab", value.name)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                diagnosticService.warning("settings.last_tab.save_failed", error.safeUiError())
                // Returning here leaves the Ref unchanged, so the same tab is tried again on its
                // next emission.
                return
            }

            try {
                persisted.element = value.name
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                diagnosticService.warning("settings.last_tab.save_failed", error.safeUiError())
            }
        }
    }
}
