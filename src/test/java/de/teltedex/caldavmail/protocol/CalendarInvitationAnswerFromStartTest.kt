/*
 * Tests answering an invitation from an event's details. Bob's meeting, with alice as an attendee
 * who still needs to act, is put on radicale at today's local 10:00, and the app opens on the
 * calendar. The first accept is made without a Plus session and must show the mail-access notice.
 * After a Plus session is saved, the accept is repeated and the test runs the pending mutations
 * itself. Bob must then have a REPLY with PARTSTAT=ACCEPTED, and the server copy must show alice
 * as ACCEPTED. A 14:00–15:00 proposal from the same details must then yield a second mail, a
 * COUNTER with DTSTART four hours after the original start.
 */
package de.teltedex.caldavmail.protocol

import android.os.Looper
import androidkeystore.AndroidKeyStoreStandIn
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.icegreen.greenmail.util.GreenMailUtil
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.MorgaCloudSession
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.domain.processPendingCalendarMutations
import de.teltedex.caldavmail.startAppProviders
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.CalDavMailApp
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes
import de.teltedex.caldavmail.ui.calendarInputTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * C6 from the calendar on radicale and GreenMail: bob's invitation, already in alice's calendar,
 * accepted from its details reaches the server as her PARTSTAT and bob as the reply; a new time
 * proposed from the same details reaches bob as a COUNTER.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CalendarInvitationAnswerFromStartTest {
    @Test
    fun invitationAnsweredAndNewTimeProposedFromTheDetails() {
        // Created before the try so finally stops it whatever happens inside.
        val mail = TestServers.greenMail()
        try {
            TestServers.Radicale("cal", "VCALENDAR").use { dav ->
                AndroidKeyStoreStandIn.install()
                startAppProviders()
                initializeSecureStorage(RuntimeEnvironment.getApplication())
                val calendar = CalendarCollection(dav.url("cal"), "Kalender")
                val account = AccountDraft("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1",
                    mail.imaps.port, "127.0.0.1", mail.smtps.port, calendar.url, calendarCollections = listOf(calendar))
                // Unlike the settings in the grid tests, these carry GreenMail's ports. Here they
                // serve the import and the direct lookups by UID.
                val settings = ConnectionSettings("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1",
                    mail.imaps.port, "127.0.0.1", mail.smtps.port, calendar.url, TestServers.USER, TestServers.PASSWORD)
                // 10:00 today in the system zone; the proposal below asks for 14:00, four hours (4
                // × 3,600,000 ms) later.
                val start = LocalDate.now().atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                val utc = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
                // Bob is the organizer and alice an attendee with RSVP=TRUE, so her answer has to
                // go to bob as a reply.
                CalDavMailFileImporter().importFile(settings, calendar.url,
                    "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:meet-2@example.test\r\n" +
                        "DTSTAMP:20260101T080000Z\r\nSEQUENCE:0\r\nDTSTART:${utc.format(Instant.ofEpochMilli(start))}\r\n" +
                        "DTEND:${utc.format(Instant.ofEpochMilli(start + 3_600_000L))}\r\nSUMMARY:Planung\r\n" +
                        "ORGANIZER:mailto:bob@example.test\r\nATTENDEE;PARTSTAT=NEEDS-ACTION;RSVP=TRUE:mailto:alice@example.test\r\n" +
                        "END:VEVENT\r\nEND:VCALENDAR\r\n", "") { }
                runBlocking { defaultAccountStore().save(account); showCalendars(account) }
                val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
                val app = Robolectric.buildActivity(ComponentActivity::class.java).setup()
                app.get().setContent { CalDavMailApp(WorkspaceOpenRequest(section = AppSection.CALENDAR, sequence = 1), null, {}) }

                // Opens the details by the list text: the start formatted by calendarInputTime,
                // two spaces, then the title.
                WindowNodes.click("${calendarInputTime(start)}  Planung")
                // Calendar mail needs Plus: without it the answer is refused; the test's own call sets the plan.
                WindowNodes.click(i18n.text("calendar.participant_status_accepted"))
                // The notice must appear before the plan is set, which proves the answer is
                // blocked without Plus.
                WindowNodes.settle { Unit.takeIf { i18n.text("calendar.mail_access_required") in WindowNodes.texts() } }
                runBlocking { defaultMorgaCloudSessionStore().save(MorgaCloudSession("u1", "a@b.example", "A", "d1", "t", "r", Long.MAX_VALUE, Long.MAX_VALUE, accountPlan = "plus")) }
                WindowNodes.click(i18n.text("calendar.participant_status_accepted"))
                // The answer is queued; the mutation sync puts it on the server and mails bob the reply.
                // The answer shows once stored and queued (the queue is not read here: the UI may hold its lock).
                WindowNodes.settle { WindowNodes.texts().count { it == i18n.text("calendar.participant_status_accepted") }.takeIf { it == 2 } }
                AppScreen.offMain { processPendingCalendarMutations(listOf(account)) }
                // Picks the one message addressed only to bob; single() fails if none or several
                // match.
                val reply = GreenMailUtil.getWholeMessage(mail.receivedMessages.single { it.allRecipients.single().toString() == "bob@example.test" })
                assertTrue("METHOD:REPLY" in reply && "PARTSTAT=ACCEPTED" in reply)
                // Reads the event straight from radicale to check alice's stored PARTSTAT.
                assertEquals("ACCEPTED", CalDavEventReader().findByUid(settings, calendar.url, "meet-2@example.test").single().getAttendeeStatus("alice@example.test"))

                WindowNodes.click(i18n.text("calendar.propose_new_time"))
                // Typed as local clock times. With the start at 10:00 local, the proposed start is
                // 14:00, which is start + 14,400,000 ms.
                WindowNodes.type(i18n.text("calendar.grid_edit_start"), "14:00")
                WindowNodes.type(i18n.text("calendar.grid_edit_end"), "15:00")
                WindowNodes.click(i18n.text("invitation.preview_send_proposal"))
                // Waits until the send button has left the screen before running the queue.
                WindowNodes.settle { Unit.takeIf { i18n.text("invitation.preview_send_proposal") !in WindowNodes.texts() } }
                AppScreen.offMain { processPendingCalendarMutations(listOf(account)) }
                // Exactly two mails: the reply and the counter. A repeated reply or a duplicate
                // counter fails here.
                assertEquals(2, mail.receivedMessages.size)
                val counter = GreenMailUtil.getWholeMessage(mail.receivedMessages[1])
                // Removing CRLF followed by a space unfolds long iCalendar lines, so a folded
                // DTSTART line still matches.
                assertTrue("METHOD:COUNTER" in counter && "DTSTART:${utc.format(Instant.ofEpochMilli(start + 4 * 3_600_000L))}" in counter.replace("\r\n ", ""))
                app.pause().stop().destroy()
                repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
            }
        } finally {
            mail.stop()
        }
    }
}
