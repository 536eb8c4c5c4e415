/*
 * Flow collector that saves the table layout setting on each emission, reporting failures as a
 * diagnostic warning with a UI-safe message.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

private class TableLayoutCollector(
    private val settings: DesktopMailListSettings,
    private val service: DiagnosticService,
) : FlowCollector<DesktopMailTableLayout> {
    override suspend fun emit(layout: DesktopMailTableLayout) {
        try {
            settings.saveLayout(true)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            service.warning("mail.table.columns_save_failed", error.safeUiError())
        }
    }
}
