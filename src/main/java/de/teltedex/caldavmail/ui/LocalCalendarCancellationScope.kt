package de.teltedex.caldavmail.ui

import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Where calendar mail deliveries (cancellations, proposals) run once queued: not in the screen's
 * own scope, so leaving the reader or closing a dialog never cuts a delivery off halfway.
 */
internal val LocalCalendarCancellationScope = staticCompositionLocalOf<CoroutineScope> {
    CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
