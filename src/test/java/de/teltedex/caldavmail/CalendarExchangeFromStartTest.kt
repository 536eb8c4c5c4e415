/*
 * Drives MainActivity end to end under Robolectric through three calendar exchange paths:
 * importing an .ics handed over by an ACTION_VIEW intent, exporting the app's calendar to a
 * document the user picks, and sharing one event through a chooser. Each test prepares secure
 * storage first, then finds controls by the localized labels MorgaI18n returns. It polls with
 * settle until the event store, the window's texts, the written output stream or the started
 * intents show the effect. The export and share tests get their event from startWithMesse, which
 * stores it before the activity starts, so the first screen already holds it.
 */
package de.teltedex.caldavmail

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidkeystore.AndroidKeyStoreStandIn
import androidx.compose.ui.semantics.SemanticsActions
import androidx.work.Configuration
import androidx.work.WorkManager
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultCalendarFileSourceId
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.nodes
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.calendarInputTime
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A5/C9 from MainActivity: an .ics opened from another app is imported through the calendar exchange screen. */
@RunWith(RobolectricTestRunner::class)
class CalendarExchangeFromStartTest {
    /**
     * A getter, so each use asks RuntimeEnvironment for the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun anIcsOpenedFromAnotherAppIsImportedAndTheExchangeFinishes() {
        // WorkManager.initialize throws if WorkManager is already set up, so runCatching lets a
        // second initialization pass; the single-thread executor runs queued work off the test
        // thread.
        runCatching { WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()) }
        // The keystore class must be installed before initializeSecureStorage, which needs a
        // keystore to open the storage.
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(app)
        val uri = Uri.parse("content://files/messe.ics")
        // The iCalendar lines end in CRLF; the UID differs from the one startWithMesse stores, and
        // the SUMMARY "Messe" is the title the store poll below looks for.
        val ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:messe-1@example.test\r\n" +
            "DTSTAMP:20260101T080000Z\r\nDTSTART:20260105T090000Z\r\nDTEND:20260105T100000Z\r\nSUMMARY:Messe\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
        // The stream is registered before the activity starts, so the ContentResolver already has
        // content for the URI whenever the app reads it.
        shadowOf(app.contentResolver).registerInputStream(uri, ics.byteInputStream())
        // setup() takes the activity through create, start and resume; the text/calendar
        // ACTION_VIEW intent is what brings up the exchange screen.
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/calendar")).setup()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }

        click(i18n.text("calendar.exchange_choose_calendar"))
        click("MOrga")
        click(i18n.text("calendar.exchange_import"))
        // The screen's progress bar animates while it works, so the looper is run in bounded rounds.
        settle { AppScreen.offMain { defaultCalendarEventStore().load(setOf(defaultCalendarFileSourceId), 1_767_571_200_000L, 1_768_176_000_000L) }.firstOrNull { it.title == "Messe" } }
        click(i18n.text("common.close"))
        // takeIf turns false into null, so settle keeps polling until the screen's calendar
        // chooser label is gone, which marks the exchange as finished.
        settle { (i18n.text("calendar.exchange_choose_calendar") !in texts()).takeIf { it } }
    }
}

/** C9 from Settings › Calendar: the app's own calendar exported to the file the user picks holds its event. */
@RunWith(RobolectricTestRunner::class)
class CalendarExportFromStartTest {
    @Test
    fun aCalendarExportedFromSettingsWritesAFileHoldingItsEvents() {
        val (activity, i18n) = startWithMesse()
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        click(i18n.text("settings.tab.calendar"))
        // The export form is the tab's sixth entry, after the import form.
        settle { nodes().lastOrNull { SemanticsActions.ScrollToIndex in it.config } }.config[SemanticsActions.ScrollToIndex].action!!(5)
        click(i18n.text("calendar.exchange_choose_calendar"))
        click("MOrga")
        click(i18n.text("exchange.export"))
        // The user picks where the file goes.
        val uri = Uri.parse("content://files/MOrga.ics")
        val exported = ByteArrayOutputStream()
        // The output stream is registered before the picker's result arrives, so whatever the app
        // writes to the picked URI ends up in exported.
        shadowOf(activity.application.contentResolver).registerOutputStream(uri, exported)
        // The app's start may ask for a permission first: the file picker's request is the one answered.
        val request = settle {
            // nextStartedActivityForResult returns null once no requests are left, which ends the
            // sequence; any request that is not ACTION_CREATE_DOCUMENT is dropped, and if none
            // matches, firstOrNull gives null and settle tries again.
            generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.intent.action == Intent.ACTION_CREATE_DOCUMENT }
        }
        // The picked URI goes back as the result's data, the same way a document picker returns
        // its choice.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The export writes asynchronously, so the test polls until the stored event's UID shows
        // up in the bytes before it checks the summary.
        settle { true.takeIf { "UID:messe-2@example.test" in exported.toString() } }
        assertTrue("SUMMARY:Messe" in exported.toString())
    }
}

/** C9 from the month: an event's details share it as an .ics file through the app's FileProvider. */
@RunWith(RobolectricTestRunner::class)
class CalendarEventShareFromStartTest {
    @Test
    fun anEventSharedFromItsDetailsHandsItsIcsToTheShareIntent() {
        val (activity, i18n) = startWithMesse()
        clickDescribed(i18n.text("nav.calendar"))
        // A month row reads as the time from calendarInputTime, two spaces, then the title; the
        // row is built from the same noon value the event was stored with.
        click("${calendarInputTime(noon)}  Messe")
        click(i18n.text("calendar.share_event"))
        val app = activity.application
        // The share opens through a chooser started on the application, so the started activities
        // are drained until an ACTION_CHOOSER intent appears.
        val chooser = settle { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER } }
        // The ACTION_SEND intent sits inside the chooser as EXTRA_INTENT, and the file's URI is
        // its EXTRA_STREAM.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val file = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("${app.packageName}.fileprovider", file.authority)
        // The URI's path, joined under cacheDir, must name the written file; otherwise readText
        // throws and the test fails.
        val ics = File(app.cacheDir, file.path!!).readText()
        assertTrue(ics.startsWith("BEGIN:VCALENDAR") && "UID:messe-2@example.test" in ics)
    }
}

/**
 * A top-level val, computed once: today at 12:00 in the system zone, in epoch milliseconds. The
 * seeded event and the label the share test clicks both use it, so the two agree.
 */
private val noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

/** Starts the app with the event "Messe" today at noon in its own calendar, the time zone confirmed. */
private fun startWithMesse(): Pair<MainActivity, MorgaI18n> {
    AndroidKeyStoreStandIn.install()
    initializeSecureStorage(RuntimeEnvironment.getApplication())
    // Positional arguments: the UID, the source, the title, then start at noon and end at noon +
    // 3_600_000 ms, one hour later, in zone "UTC".
    val messe = CalendarEvent(
        "messe-2@example.test", defaultCalendarFileSourceId, "Messe", "", "", noon, noon + 3_600_000L, "UTC", "", emptyList(), 0,
        origin = CalendarEventOrigin.MORGA_LOCAL,
    )
    // The event is written through AppScreen.offMain before the activity starts, so the month and
    // the settings' calendars already contain it.
    AppScreen.offMain { defaultCalendarEventStore().upsert(defaultCalendarFileSourceId, "MOrga", messe, false) }
    val activity = startMainActivity()
    val i18n = AppScreen.offMain { MorgaI18n(defaultLanguageStore().load()) }
    click(i18n.text("settings.user_time_zone_confirm"))
    return activity to i18n
}
