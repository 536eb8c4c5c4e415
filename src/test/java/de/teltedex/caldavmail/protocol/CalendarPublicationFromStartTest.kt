package de.teltedex.caldavmail.protocol

import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarSelectionId
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import de.teltedex.caldavmail.ui.WindowNodes.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import morga.cloud.MorgaCloudStandIn
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * C7 from the app's start: signed in on Settings › MOrga ("abo" plan), a CalDAV calendar of the
 * user is published from its row in Settings › Calendar ("Share", then "Publish now"); the cloud
 * then holds its publication, as the app reads it back.
 */
@RunWith(RobolectricTestRunner::class)
class CalendarPublicationFromStartTest {
    @Test
    fun ownCalendarIsPublishedFromItsRow() = MorgaCloudStandIn().use { cloud ->
        TestServers.Radicale("cal", "VCALENDAR").use { dav ->
            System.setProperty("morga.cloudApiUrl", cloud.baseUrl())
            cloud.addAccount("ana@example.org", "secret-1")
            cloud.setPlan("ana@example.org", "abo")
            AndroidKeyStoreStandIn.install()
            initializeSecureStorage(RuntimeEnvironment.getApplication())
            val calendar = CalendarCollection(dav.url("cal"), "Kalender")
            val account = AccountDraft("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1", 993,
                "127.0.0.1", 465, calendar.url, calendarCollections = listOf(calendar))
            runBlocking { defaultAccountStore().save(account); showCalendars(account) }

            startMainActivity()
            val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
            click(i18n.text("settings.user_time_zone_confirm"))
            AppScreen.click(i18n.text("menu.workspaces"))
            AppScreen.click(i18n.text("menu.settings"))
            click(i18n.text("settings.tab.morga"))
            click(i18n.text("settings.cloud"))
            type(i18n.text("cloud.email"), "ana@example.org")
            type(i18n.text("cloud.password"), "secret-1")
            click(i18n.text("cloud.login"))
            settle { true.takeIf { texts().any { i18n.text("cloud.vault_created") in it } } }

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
        }
    }
}
