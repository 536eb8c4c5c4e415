/*
 * Simulates opening an .ics file with two events from another app. The file's bytes are registered
 * with the shadow content resolver, MainActivity is launched with a VIEW intent of type
 * text/calendar, and the test taps through choosing a calendar and importing. Key store, secure
 * storage, providers and the saved account are set up before the activity is built. Success is
 * checked on radicale through the reader, not only on screen.
 */
package de.teltedex.caldavmail.protocol

import android.content.Intent
import android.net.Uri
import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.MainActivity
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.startAppProviders
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A5/C9 from MainActivity on radicale: an .ics of two events opened from another app is imported into a CalDAV calendar, each event uploaded. */
@RunWith(RobolectricTestRunner::class)
class CalendarFileCalDavImportFromStartTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun aTwoEventIcsImportedIntoACalDavCalendarPutsBothOnTheServer() { TestServers.Radicale("cal", "VCALENDAR").use { dav ->
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(app)
        startAppProviders()
        val work = CalendarCollection(dav.url("cal"), "Arbeit")
        val account = AccountDraft("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1", 993, "127.0.0.1", 465,
            calendarUrl = work.url, calendarCollections = listOf(work))
        // Saves the account and loads the language off the main thread. i18n then yields the same
        // labels the UI shows, so the clicks below match by visible text.
        val i18n = AppScreen.offMain { defaultAccountStore().save(account); MorgaI18n(defaultLanguageStore().load()) }
        val uri = Uri.parse("content://files/termine.ics")
        // day is 0 and 1, so the two events start on consecutive days at the same UTC hour. Their
        // UIDs come from the titles and are therefore distinct. The single-digit template only
        // works while 5 + day stays below 10.
        val ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n" + listOf("Messe", "Workshop").mapIndexed { day, title ->
            "BEGIN:VEVENT\r\nUID:$title@example.test\r\nDTSTAMP:20260101T080000Z\r\nDTSTART:2026010${5 + day}T090000Z\r\n" +
                "DTEND:2026010${5 + day}T100000Z\r\nSUMMARY:$title\r\nEND:VEVENT\r\n"
        }.joinToString("") + "END:VCALENDAR\r\n"
        // Robolectric's resolver hands this stream to the app when it opens the content URI from
        // the intent.
        shadowOf(app.contentResolver).registerInputStream(uri, ics.byteInputStream())
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/calendar")).setup()

        click(i18n.text("calendar.exchange_choose_calendar"))
        click("Arbeit")
        click(i18n.text("calendar.exchange_import"))
        // The lambda gives null until the summary for 2 imported events and 0 duplicates is among
        // the window texts.
        settle { i18n.text("calendar.exchange_imported", mapOf("count" to 2, "duplicates" to 0)).takeIf { it in texts() } }
        // The bounds are 604,800,000 ms apart, seven days. Both imported events must fall inside
        // this window for the title list to match.
        val onServer = AppScreen.offMain { defaultCalendarEventReader().load(account, work, 1_767_571_200_000L, 1_768_176_000_000L) }
        // Sorting makes the check independent of the order in which the server returns the events.
        assertEquals(listOf("Messe", "Workshop"), onServer.map { it.title }.sorted())
    } }
}
