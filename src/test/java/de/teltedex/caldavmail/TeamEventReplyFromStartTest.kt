package de.teltedex.caldavmail

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.InvitationAnswer
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MailTestServer
import de.teltedex.caldavmail.domain.TeamCalendarRole
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarMailMonitor
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.openedRecordEvent
import de.teltedex.caldavmail.domain.renameOwnedTeamCalendar
import de.teltedex.caldavmail.ui.AppScreen.offMain
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.settle
import java.util.UUID
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import morga.cloud.MorgaCloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/**
 * C6/C8 from the app's start: the owner's team event has an attendee; the attendee's REPLY found
 * in the owner's inbox (GreenMail) by the calendar mail check, as the mail background sync runs
 * it, reaches the team calendar's record, so the owner's copy and the member's read show the answer,
 * for a team calendar and for one kept as originals (plan "abo", set here, as team calendars need
 * the vault).
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class TeamEventReplyFromStartTest {
    @Test
    fun attendeeReplyReachesTheTeamRecord() { MorgaCloudStandIn().use { server -> MailTestServer().use { mail ->
        val member = teamAccountsWithMember(server)
        // "Station" keeps its records as the cloud's own; "Wache", renamed once, is kept as
        // originals, so its event goes as an original file.
        val calendars = listOf(UUID.randomUUID().toString(), UUID.randomUUID().toString())
        val records = calendars.associateWith { UUID.randomUUID().toString() }
        val start = System.currentTimeMillis() + 86_400_000L
        runBlocking {
            defaultAccountStore().save(mail.account())
            val cloud = defaultMorgaCloudController()
            cloud.createTeamCalendar(calendars[0], "Station")
            cloud.createTeamCalendar(calendars[1], "Wachraum")
            cloud.renameOwnedTeamCalendar(cloud.readTeamCalendars(listOf(calendars[1])).single(), "Wache")
            records.forEach { (calendar, record) ->
                cloud.shareTeamCalendarByAddress(calendar, "clara@example.org", "", TeamCalendarRole.DETAILS, null)
                cloud.writeTeamCalendarEvent(calendar, record, 0, CalendarEvent(record, "team-calendar:$calendar", "Planung", "", "",
                    start, start + 3_600_000L, "UTC", "alice@example.test", listOf("bob@example.test"), 0))
            }
        }
        records.forEach { (calendar, record) ->
            // The invitation the owner mailed carried the team record's invitation uid.
            mail.deliverAcceptedReply("morga-team-$calendar.$record@morga.invalid")
        }
        startMainActivity()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        // The calendar mail check off the main thread, which keeps running the app meanwhile.
        val check = CompletableFuture.supplyAsync {
            runBlocking { defaultCalendarMailMonitor().synchronize(listOf(mail.account()), MailPreferences(), null, false) { true } }
        }
        settle { check.takeIf { it.isDone } }.get()
        // The owner's and the member's copies (an originals calendar's read from its original file).
        val answers = calendars.flatMap { calendar ->
            listOf(defaultMorgaCloudController(), member).map { reader ->
                offMain {
                    reader.readCalendarWorkspaceFeeds(listOf(calendar), listOf(calendar)).single().let { feed ->
                        feed.openedRecordEvent(feed.records.single(), null, feed.name, "")!!.attendeeStatuses["bob@example.test"]
                    }
                }
            }
        }
        assertEquals(List(4) { InvitationAnswer.ACCEPTED }, answers)
    } } }
}
