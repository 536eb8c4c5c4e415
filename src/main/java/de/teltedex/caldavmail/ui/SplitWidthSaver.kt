/*
 * Waits briefly, then persists split and folder widths, logging failures through the diagnostic
 * service.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

private class SplitWidthSaver(
    private val settings: DesktopMailListSettings,
    private val service: DiagnosticService,
) {
    suspend fun save(
        sizes: Pair<Float, Float>,
    ) {
        // Pause of 250 ms before persisting.
        delay(250)
        // A failed split save skips the folder width save.
        try {
            settings.saveSplitWidth()
            settings.saveFolderWidth()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            service.logSplitFailure(error)
        }
    }
}
