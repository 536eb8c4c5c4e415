package de.teltedex.caldavmail.protocol

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarSelectionId
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.teamAccountsWithMember
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.nodes
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import de.teltedex.caldavmail.ui.WindowNodes.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import morga.cloud.MorgaCloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.CompletableFuture

/**
 * C7 from the app's start: signed in on Settings › MOrga ("abo" plan), a CalDAV calendar of the
 * user is published from its row in Settings › Calendar ("Share", then "Publish now"); the cloud
 * then holds its publication, as the app reads it back, and the dialog's sharing (read from the
 * cloud after the publication) shares it by address with a member, who reads its event.
 */
@RunWith(RobolectricTestRunner::class)
class CalendarPublicationFromStartTest {
    @Test
    fun ownCalendarIsPublishedFromItsRow() = MorgaCloudStandIn().use { cloud ->
        TestServers.Radicale("cal", "VCALENDAR").use { dav ->
            // Ana signed in with her vault; Clara, whom the publication is shared with, on a second device.
            val member = teamAccountsWithMember(cloud)
            val calendar = CalendarCollection(dav.url("cal"), "Kalender")
            val account = AccountDraft("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1", 993,
                "127.0.0.1", 465, calendar.url, calendarCollections = listOf(calendar))
            val tomorrow = DateTimeFormatter.ofPattern("yyyyMMdd").format(LocalDate.now().plusDays(1))
            CalDavMailFileImporter().importFile(
                ConnectionSettings("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1", 993,
                    "127.0.0.1", 465, calendar.url, TestServers.USER, TestServers.PASSWORD),
                calendar.url,
                "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:published-1@example.test\r\n" +
                    "DTSTAMP:20260101T080000Z\r\nDTSTART:${tomorrow}T090000Z\r\nDTEND:${tomorrow}T100000Z\r\n" +
                    "SUMMARY:Sprechstunde\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n",
                "",
            ) { }
            runBlocking { defaultAccountStore().save(account); showCalendars(account) }

            startMainActivity()
            val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
            click(i18n.text("settings.user_time_zone_confirm"))
            AppScreen.click(i18n.text("menu.workspaces"))
            AppScreen.click(i18n.text("menu.settings"))
            click(i18n.text("settings.tab.calendar"))
            click(i18n.text("team_calendar.share"))
            click(i18n.text("team_calendar.publish_now"))
            val id = calendarSelectionId(account.accountKey(), calendar.url)
            val published = CoroutineScope(Dispatchers.IO).async {
                var target = defaultMorgaCloudController().calendarPublicationTarget(id, false)
                val end = System.currentTimeMillis() + 120_000L
                while (target?.isPublished != true && System.currentTimeMillis() < end) {
                    Thread.sleep(200)
                    target = defaultMorgaCloudController().calendarPublicationTarget(id, false)
                }
                target
            }
            settle { published.takeIf { it.isCompleted } }
            assertTrue(texts().toString(), runBlocking { published.await() }?.isPublished == true)

            // The dialog goes on to the publication's sharing, read from the cloud: Clara is added
            // there by address, listed as the cloud has the sharing then, and reads the calendar.
            type(i18n.text("team_calendar.share_address"), "clara@example.org")
            val share = i18n.text("team_calendar.share")
            settle {
                nodes().filter { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == share } }
                    .mapNotNull { node -> generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
                    .filter { SemanticsProperties.Disabled !in it.config }.takeIf { it.size == 2 }?.last()
            }.config[SemanticsActions.OnClick].action!!()
            settle { true.takeIf { "clara" in texts() } }
            // The member's feeds carry events only for the calendars asked for by id.
            val feed = CompletableFuture.supplyAsync {
                runBlocking { member.readTeamCalendars().single().id.let { id -> member.readTeamCalendars(listOf(id), listOf(id)) } }
            }.let { future -> settle { future.getNow(null) } }.single()
            assertEquals(listOf("publication", "Kalender", "details"), listOf(feed.kind, feed.name, feed.role))
            assertEquals(1, feed.records.size)
        }
    }
}
