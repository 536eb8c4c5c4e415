/*
 * Starts the app with two accounts: one holding only a calendar, and one for mail whose
 * invitations go to that calendar. A REQUEST invitation is delivered straight into the mailbox and
 * accepted in the reader. The test then reads the event back from the linked calendar by UID and
 * checks the user's participation status there. The calendar URL is the only link between the two
 * accounts' settings and the server check.
 */
package de.teltedex.caldavmail.protocol

import de.teltedex.caldavmail.domain.AccountCategory
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.MorgaI18n
import jakarta.activation.DataHandler
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import jakarta.mail.util.ByteArrayDataSource
import androidkeystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import java.util.Properties

/**
 * M1 from the start on GreenMail and radicale: alice's mail account has no calendar of its own, its
 * invitations go to the calendar of her calendar account (the linked calendar of Mail settings); an
 * invitation accepted in the reader lands there with her answer.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MailLinkedInvitationFromStartTest {
    @Test
    fun invitationAcceptedGoesToTheLinkedCalendar() {
        val mail = TestServers.greenMail()
        try {
            TestServers.Radicale("cal", "VCALENDAR").use { dav ->
                val url = dav.url("cal")
                AndroidKeyStoreStandIn.install()
                initializeSecureStorage(RuntimeEnvironment.getApplication())
                // A calendar-only account: its mail fields are empty with port 0, and its
                // accountId is what the mail account refers to below.
                val calendars = AccountDraft(
                    "alice@example.test", "", "", "", 0, "", 0, calendarUrl = url, calendarUsername = TestServers.USER,
                    calendarPassword = TestServers.PASSWORD, calendarCollections = listOf(CalendarCollection(url, "Projekte")),
                    category = AccountCategory.CALENDAR_ONLY, accountId = "calendar:alice-dav",
                )
                runBlocking {
                    // The calendar account is saved first, so the id the mail account refers to
                    // exists when the mail account is saved.
                    defaultAccountStore().save(calendars)
                    // An empty calendarUrl leaves the mail account with no calendar of its own;
                    // its default account id and both default calendar URLs point at the calendar
                    // account and its collection.
                    defaultAccountStore().save(AccountDraft("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1",
                        mail.imaps.port, "127.0.0.1", mail.smtps.port, calendarUrl = "",
                        defaultNewEventCalendarAccountEmail = "calendar:alice-dav", defaultNewEventCalendarUrl = url,
                        defaultInvitationCalendarUrl = url))
                }
                val invitation = MimeMessage(Session.getInstance(Properties()))
                invitation.setFrom(InternetAddress("bob@example.test"))
                invitation.setRecipients(MimeMessage.RecipientType.TO, "alice@example.test")
                invitation.subject = "Einladung: Planung"
                // The whole message is one text/calendar part with method REQUEST; the recipient
                // is an attendee with status NEEDS-ACTION and RSVP requested.
                invitation.dataHandler = DataHandler(ByteArrayDataSource(
                    "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nMETHOD:REQUEST\r\nBEGIN:VEVENT\r\n" +
                        "UID:meet-2@example.test\r\nDTSTAMP:20270101T080000Z\r\nSEQUENCE:0\r\nDTSTART:20270105T090000Z\r\n" +
                        "DTEND:20270105T100000Z\r\nSUMMARY:Planung\r\nORGANIZER:mailto:bob@example.test\r\n" +
                        "ATTENDEE;PARTSTAT=NEEDS-ACTION;RSVP=TRUE:mailto:alice@example.test\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n",
                    "text/calendar; charset=UTF-8; method=REQUEST"))
                invitation.saveChanges()
                mail.managers.userManager.getUser(TestServers.USER).deliver(invitation)
                // The mailbox gets a Trash folder next to the inbox before the app first opens it.
                mail.managers.imapHostManager.createMailbox(mail.managers.userManager.getUser(TestServers.USER), "Trash")
                val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })

                val ui = ComposeNodes(startMainActivity())
                ui.click("Einladung: Planung")
                ui.click(i18n.text("calendar.participant_status_accepted"))
                // The confirmation text is the subject, a colon and a space, then the accepted
                // label; the test waits for it before checking the server.
                ui.shows("Einladung: Planung: " + i18n.text("calendar.participant_status_accepted"))
                // Points at the linked calendar, not at the mail account, which has no calendar.
                val settings = ConnectionSettings("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1",
                    mail.imaps.port, "127.0.0.1", mail.smtps.port, url, TestServers.USER, TestServers.PASSWORD)
                // single fails unless exactly one event with the invitation's UID is on the linked
                // calendar.
                val stored = CalDavEventReader().findByUid(settings, url, "meet-2@example.test").single()
                // The stored copy must carry the user's answer, not the NEEDS-ACTION state that
                // came in the mail.
                assertEquals("ACCEPTED", stored.getAttendeeStatus("alice@example.test"))
            }
        } finally {
            mail.stop()
        }
    }
}
