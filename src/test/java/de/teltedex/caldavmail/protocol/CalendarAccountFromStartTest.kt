/*
 * Drives the settings screen by the translated labels from MorgaI18n to add a CalDAV account on a
 * server holding one calendar and one address book. The connection test runs first against a bad
 * URL, then against the server root. Only after the success mark is the account created, and then
 * its stored calendar collections are checked.
 */
package de.teltedex.caldavmail.protocol

import androidx.work.Configuration
import androidx.work.WorkManager
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import de.teltedex.caldavmail.ui.WindowNodes.type
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** C1 from the app's start: a CalDAV account on radicale added in the settings lists its calendars; a wrong URL fails its test. */
@RunWith(RobolectricTestRunner::class)
class CalendarAccountFromStartTest {
    @Test
    fun addingACalDavAccountDiscoversItsCalendars() {
        // runCatching ignores the error WorkManager.initialize raises when an earlier test in the
        // process has already initialized it.
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()) }
        TestServers.Radicale("work", "VCALENDAR", "book", "VADDRESSBOOK").use { dav ->
            startMainActivity()
            val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
            click(i18n.text("settings.user_time_zone_confirm"))
            AppScreen.click(i18n.text("menu.workspaces"))
            AppScreen.click(i18n.text("menu.settings"))
            click(i18n.text("settings.tab.calendar"))
            click(i18n.text("account.add"))
            type(i18n.text("account.username"), TestServers.USER)
            type(i18n.text("account.password"), TestServers.PASSWORD)
            type(i18n.text("account.server_url"), dav.origin + "/nobody/x/")
            click(i18n.text("account.test_caldav"))
            settle { texts().firstOrNull { it.startsWith("CalDAV ✗") } }

            type(i18n.text("account.server_url"), dav.origin + "/")
            click(i18n.text("account.test_caldav"))
            settle { texts().firstOrNull { it.startsWith("CalDAV ✓") } }
            click(i18n.text("account.create"))
            // The created account lists its calendars as texts indented by two spaces, so waiting
            // for the one ending in work shows that discovery ran.
            settle { texts().firstOrNull { it.startsWith("  ") && it.endsWith("work") } }
            // The account with a non-blank calendar URL is the one just created. Its collections
            // must be exactly the work calendar, without the address book.
            val saved = runBlocking { defaultAccountStore().list() }.single { it.calendarUrl.isNotBlank() }
            assertEquals(listOf(dav.url("work")), saved.calendarCollections.map { it.url })
        }
    }
}
