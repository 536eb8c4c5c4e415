/*
 * Checks that an event stored on a local CalDAV server shows in the app's calendar section, both
 * as a timed month entry and as today's agenda entry. The account and one event at today's noon
 * are saved before setContent. The test then polls up to 100 times, idling the main looper and
 * sleeping 100 ms between rounds, until a text ends with the title. The private texts overloads
 * walk the view hierarchy down to each Compose root and then collect every Text semantics value,
 * depth first.
 */
package de.teltedex.caldavmail.protocol

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.startAppProviders
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.ui.CalDavMailApp
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** C2: an event on radicale shows in the calendar section's month and in today's agenda. */
@RunWith(RobolectricTestRunner::class)
class CalendarWorkspaceTest {
    @Test
    fun monthAndAgendaShowTheServersEvent() {
        TestServers.Radicale("cal", "VCALENDAR").use { dav ->
            AndroidKeyStoreStandIn.install()
            startAppProviders()
            // The activity is built first so that its context can initialize secure storage before
            // the account store is used.
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            initializeSecureStorage(activity)
            val calendar = CalendarCollection(dav.url("cal"), "Kalender")
            val account = AccountDraft(
                emailAddress = "alice@example.test",
                username = TestServers.USER,
                password = TestServers.PASSWORD,
                imapHost = "127.0.0.1",
                imapPort = 993,
                smtpHost = "127.0.0.1",
                smtpPort = 465,
                calendarUrl = calendar.url,
                calendarCollections = listOf(calendar),
            )
            // Today at 12:00 local time, which gives the "12:00" prefix asserted below.
            val noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            runBlocking {
                defaultAccountStore().save(account)
                showCalendars(account)
                defaultCalendarEventReader().create(account, calendar, "Planung", "Raum 1", noon, noon + 3_600_000L)
            }

            activity.setContent { CalDavMailApp(WorkspaceOpenRequest(section = AppSection.CALENDAR, sequence = 1), null, {}) }
            var shown = emptyList<String>()
            // The loop runs at most 100 rounds, about ten seconds of sleeping, and stops early
            // once the title appears; shown keeps the last snapshot for the failure messages.
            for (attempt in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idle()
                shown = texts(activity.window.decorView)
                if (shown.any { it.endsWith("Planung") }) break
                Thread.sleep(100)
            }
            // Passing shown.toString() as the message prints every collected text if the check
            // fails.
            assertTrue(shown.toString(), shown.any { it.endsWith("12:00  Planung") })
            // A label ending in " ·1" is taken as today's agenda entry for the single event.
            assertTrue(shown.toString(), shown.any { it.endsWith(" ·1") })
        }
    }

    /**
     * Recurses through views, and a ViewRootForTest switches to its unmerged semantics root; any
     * other leaf view contributes nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is ViewRootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Each node's own Text values come before those of its children, and using the unmerged tree
     * keeps separate nodes' strings separate.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
