package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.defaultDavDeviceCalendarRuntime
import de.teltedex.caldavmail.domain.foregroundMailPolling
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Runs the device-calendar bridge once a minute while the app is in front; placed once at the app
 * root with the stored accounts, next to the mail polling it follows (foregroundMailPolling).
 */
@Composable
fun DavDeviceCalendarForegroundSync(
    ready: Boolean,
    accounts: List<AccountDraft>,
    preferences: MailPreferences
) {
    val visible by foregroundMailPolling.collectAsState()
    // Any key change cancels the running loop and starts a new one.
    LaunchedEffect(ready, visible, accounts, preferences.calendarSyncIntervalMinutes) {
        // Nothing runs until the app is ready and visible.
        if (ready && visible) {
            val runtime = defaultDavDeviceCalendarRuntime()
            while (true) {
                try {
                    runtime.run(
                        preferences
                    )
                } catch (exception: CancellationException) {
                    // Rethrown so cancellation stops the loop rather than being swallowed by the
                    // Exception catch below.
                    throw exception
                } catch (ignored: Exception) { // Failures are retried on the next pass.
                }
                // One pass per minute: 60,000 milliseconds.
                delay(60_000)
            }
        }
    }
}
