/*
 * Sets the produced Boolean to whether a saved session loads as non-null. Any ordinary exception
 * gives false, while cancellation is rethrown.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.ProduceStateScope
import de.teltedex.caldavmail.domain.MorgaCloudController
import java.util.concurrent.CancellationException

internal suspend fun ProduceStateScope<Boolean>.checkSavedSession(cloudController: MorgaCloudController) {
    value = try {
        cloudController.loadSavedSession() != null
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        false
    }
}
