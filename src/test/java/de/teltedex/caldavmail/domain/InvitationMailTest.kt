package de.teltedex.caldavmail.domain

import androidkeystore.AndroidKeyStoreStandIn
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import java.util.Properties

/** C6: an attendee's iTIP reply found in the organizer's inbox (GreenMail) is applied to the invitation in her calendar. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class InvitationMailTest {
    @Test
    fun aReplyInTheInboxMarksTheAttendeeAccepted() = MailTestServer().use { server ->
        runBlocking {
            AndroidKeyStoreStandIn.install()
            initializeSecureStorage(RuntimeEnvironment.getApplication())
            val start = System.currentTimeMillis() + 86_400_000
            val store = defaultCalendarEventStore()
            store.upsert(
                defaultCalendarFileSourceId, "MOrga",
                CalendarEvent("plan-1@example.test", defaultCalendarFileSourceId, "Planung", "", "", start, start + 3_600_000,
                    "UTC", "alice@example.test", listOf("bob@example.test"), 0, origin = CalendarEventOrigin.MORGA_LOCAL),
                false,
            )
            val reply = MimeMessage(Session.getInstance(Properties()))
            reply.setFrom(InternetAddress("bob@example.test"))
            reply.setRecipients(MimeMessage.RecipientType.TO, "alice@example.test")
            reply.subject = "Angenommen: Planung"
            reply.setContent(
                "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nMETHOD:REPLY\r\nBEGIN:VEVENT\r\n" +
                    "UID:plan-1@example.test\r\nDTSTAMP:20260101T080000Z\r\nSEQUENCE:0\r\n" +
                    "ORGANIZER:mailto:alice@example.test\r\nATTENDEE;PARTSTAT=ACCEPTED:mailto:bob@example.test\r\n" +
                    "SUMMARY:Planung\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n",
                "text/calendar; method=REPLY; charset=UTF-8",
            )
            reply.saveChanges()
            server.mail.managers.userManager.getUser("alice").deliver(reply)

            defaultCalendarMailMonitor().synchronize(listOf(server.account()), MailPreferences(), null, false) { true }

            val event = store.snapshot().records.single { it.event.uid == "plan-1@example.test" }.event
            assertEquals(InvitationAnswer.ACCEPTED, event.attendeeStatuses["bob@example.test"])
        }
    }
}
