package de.teltedex.caldavmail

import android.content.Intent
import android.net.Uri
import androidkeystore.AndroidKeyStoreStandIn
import androidx.work.Configuration
import androidx.work.WorkManager
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultCalendarFileSourceId
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import de.teltedex.caldavmail.ui.MorgaI18n
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A5/C9 from MainActivity: an .ics opened from another app is imported through the calendar exchange screen. */
@RunWith(RobolectricTestRunner::class)
class CalendarExchangeFromStartTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun anIcsOpenedFromAnotherAppIsImportedAndTheExchangeFinishes() {
        runCatching { WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()) }
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(app)
        val uri = Uri.parse("content://files/messe.ics")
        val ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:messe-1@example.test\r\n" +
            "DTSTAMP:20260101T080000Z\r\nDTSTART:20260105T090000Z\r\nDTEND:20260105T100000Z\r\nSUMMARY:Messe\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
        shadowOf(app.contentResolver).registerInputStream(uri, ics.byteInputStream())
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/calendar")).setup()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }

        click(i18n.text("calendar.exchange_choose_calendar"))
        click("MOrga")
        click(i18n.text("calendar.exchange_import"))
        // The screen's progress bar animates while it works, so the looper is run in bounded rounds.
        settle { AppScreen.offMain { defaultCalendarEventStore().load(setOf(defaultCalendarFileSourceId), 1_767_571_200_000L, 1_768_176_000_000L) }.firstOrNull { it.title == "Messe" } }
        click(i18n.text("common.close"))
        settle { (i18n.text("calendar.exchange_choose_calendar") !in texts()).takeIf { it } }
    }
}
