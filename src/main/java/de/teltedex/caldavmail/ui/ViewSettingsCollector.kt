/*
 * Flow collector that saves view and delete direction settings for each emitted pair, turning
 * failures into a diagnostic warning.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

private class ViewSettingsCollector(
    private val settings: DesktopMailListSettings,
    private val service: DiagnosticService,
) : FlowCollector<Pair<Boolean, DesktopMailDeleteDirection>> {
    override suspend fun emit(value: Pair<Boolean, DesktopMailDeleteDirection>) {
        try {
            // If the view save throws, the delete direction save is skipped.
            settings.saveView(true)
            settings.saveDeleteDirection(true)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            service.warning("mail.table.view_save_failed", error.safeUiError())
        }
    }
}
