/*
 * Stores an invitation the organizer sent to one attendee. It then places that attendee's iTIP
 * REPLY with PARTSTAT=ACCEPTED in the organizer's GreenMail inbox and runs the calendar mail
 * monitor once over that account. Afterwards the stored event's status for the replying attendee
 * is expected to be ACCEPTED.
 */
package de.teltedex.caldavmail.domain

import androidkeystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode

/** C6: an attendee's iTIP reply found in the organizer's inbox (GreenMail) is applied to the invitation in her calendar. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class InvitationMailTest {
    @Test
    fun aReplyInTheInboxMarksTheAttendeeAccepted() = MailTestServer().use { server ->
        runBlocking {
            AndroidKeyStoreStandIn.install()
            initializeSecureStorage(RuntimeEnvironment.getApplication())
            // The event starts 86_400_000 ms (one day) after now and lasts 3_600_000 ms, so it
            // lies in the future.
            val start = System.currentTimeMillis() + 86_400_000
            val store = defaultCalendarEventStore()
            store.upsert(
                defaultCalendarFileSourceId, "MOrga",
                CalendarEvent("plan-1@example.test", defaultCalendarFileSourceId, "Planung", "", "", start, start + 3_600_000,
                    "UTC", "alice@example.test", listOf("bob@example.test"), 0, origin = CalendarEventOrigin.MORGA_LOCAL),
                false,
            )
            // The reply carries the same UID as the stored event, which is what ties the two
            // together.
            server.deliverAcceptedReply("plan-1@example.test")

            defaultCalendarMailMonitor().synchronize(listOf(server.account()), MailPreferences(), null, false) { true }

            val event = store.snapshot().records.single { it.event.uid == "plan-1@example.test" }.event
            assertEquals(InvitationAnswer.ACCEPTED, event.attendeeStatuses["bob@example.test"])
        }
    }
}
