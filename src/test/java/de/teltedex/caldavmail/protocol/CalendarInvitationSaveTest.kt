/*
 * Drives the app's calendar screen under Robolectric against a local Radicale CalDAV server and a
 * local GreenMail server, covering an event's invitation and then its cancellation. Setup comes
 * first, because the UI reads this shared state when it composes: key storage, providers, secure
 * storage, a cloud session with a plan, and a saved account whose IMAPS and SMTPS ports point at
 * GreenMail. The test creates an event in the editor, checks the one mail received, flushes
 * pending calendar mutations and reads the event back from the server. It then deletes the event
 * from its details and polls until a second mail arrives and the server no longer has the event.
 */
package de.teltedex.caldavmail.protocol

import android.os.Looper
import androidkeystore.AndroidKeyStoreStandIn
import com.icegreen.greenmail.util.GreenMailUtil
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.domain.MorgaCloudSession
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.processPendingCalendarMutations
import de.teltedex.caldavmail.startAppProviders
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.CalDavMailApp
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes
import de.teltedex.caldavmail.ui.calendarInputTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import java.time.Duration

/**
 * C3's save handler from the app's root on radicale and GreenMail: a new event with an attendee,
 * saved in the calendar editor, reaches the server with its attendee and the attendee gets the
 * invitation (METHOD:REQUEST) from the organizer's mail account; deleted from its details, it is
 * cancelled (METHOD:CANCEL to the attendee) and gone from the server.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CalendarInvitationSaveTest {
    @Test
    fun newEventWithAnAttendeeIsInvitedByMail() {
        // Started before the try block, so the finally block stops it whether the test passes or
        // fails.
        val mail = TestServers.greenMail()
        try {
            // One calendar collection named "cal". The use block closes this server before the
            // finally block stops the mail server.
            TestServers.Radicale("cal", "VCALENDAR").use { dav ->
                AndroidKeyStoreStandIn.install()
                // These setup calls run before any default store is touched below, since the
                // stores are used right after them.
                startAppProviders()
                initializeSecureStorage(RuntimeEnvironment.getApplication())
                // Calendar mail needs Plus; the test's own call sets the plan.
                runBlocking { defaultMorgaCloudSessionStore().save(MorgaCloudSession("u1", "a@b.example", "A", "d1", "t", "r", Long.MAX_VALUE, Long.MAX_VALUE, accountPlan = "plus")) }
                // The collection URL comes from the running server, so the account and the reader
                // address the same collection.
                val calendar = CalendarCollection(dav.url("cal"), "Kalender")
                // Mail goes to loopback on GreenMail's IMAPS and SMTPS ports. The single calendar
                // is both the account's calendar URL and its only collection, so the new event
                // lands there.
                val account = AccountDraft("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1",
                    mail.imaps.port, "127.0.0.1", mail.smtps.port, calendar.url, calendarCollections = listOf(calendar))
                // Saved before the activity is built, so the app finds this account and its
                // calendar when it first composes.
                runBlocking { defaultAccountStore().save(account); showCalendars(account) }
                // Buttons and fields are found by their visible text, so labels are taken from the
                // same language store the UI uses.
                val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
                // setup() takes the activity through create, start and resume before content is
                // set.
                val app = Robolectric.buildActivity(ComponentActivity::class.java).setup()
                app.get().setContent { CalDavMailApp(WorkspaceOpenRequest(section = AppSection.CALENDAR, sequence = 1), null, {}) }

                AppScreen.click(i18n.text("calendar.new_event"))
                WindowNodes.type(i18n.text("calendar.event_title"), "Abstimmung")
                WindowNodes.type(i18n.text("calendar.participants"), "bob@example.test")
                AppScreen.click(i18n.text("common.save"))
                // The week label showing again marks the editor as closed and the save as done.
                AppScreen.waitFor { i18n.text("calendar.one_week") in AppScreen.texts() }
                // single() fails on zero or several messages, so exactly one mail, the invitation,
                // must have arrived by now.
                val invitation = mail.receivedMessages.single()
                assertEquals("bob@example.test", invitation.allRecipients.single().toString())
                assertEquals(true, "METHOD:REQUEST" in GreenMailUtil.getWholeMessage(invitation))

                // Runs the queued upload off the main thread for this account; the server read
                // below depends on it having finished.
                AppScreen.offMain { processPendingCalendarMutations(listOf(account)) }
                // The window runs from one day before now (86,400,000 ms) to two days after
                // (172,800,000 ms), so it covers the new event. single() requires exactly one
                // event there.
                val saved = runBlocking { defaultCalendarEventReader().load(account, calendar, System.currentTimeMillis() - 86_400_000L, System.currentTimeMillis() + 172_800_000L) }.single()
                assertEquals(listOf("bob@example.test"), saved.attendees)

                // Deleting it from its details cancels it: bob gets the cancellation, the server loses it.
                AppScreen.click(i18n.text("calendar.scroll_next"))
                // Together with the step forward just above, this returns to the starting period
                // before the event's row is clicked.
                AppScreen.click(i18n.text("calendar.scroll_previous"))
                // The row label is the start time as calendarInputTime formats it, two spaces,
                // then the title. It is built from the server's start, so it matches the row.
                AppScreen.click("${calendarInputTime(saved.startEpochMillis)}  Abstimmung")
                AppScreen.click(i18n.text("common.delete"))
                // Polls until the second mail arrives; index 1 below then refers to it.
                AppScreen.waitFor { mail.receivedMessages.size == 2 }
                assertEquals(true, "METHOD:CANCEL" in GreenMailUtil.getWholeMessage(mail.receivedMessages[1]))
                // The read window is one millisecond wider than the event on each side, and the
                // wait ends only once it comes back empty.
                AppScreen.waitFor { runBlocking { defaultCalendarEventReader().load(account, calendar, saved.startEpochMillis - 1, saved.endEpochMillis + 1) }.isEmpty() }
                // Teardown: the activity is destroyed, then 40 rounds each idle the main looper
                // for 50 ms and sleep 50 ms of real time, about 2 s in all, so leftover
                // main-thread and background work can finish before the servers close.
                app.pause().stop().destroy()
                repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
            }
        } finally {
            // Stops GreenMail after the Radicale block has already closed.
            mail.stop()
        }
    }
}
