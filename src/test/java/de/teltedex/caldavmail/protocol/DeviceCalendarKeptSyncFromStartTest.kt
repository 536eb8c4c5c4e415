package de.teltedex.caldavmail.protocol

import android.content.ContentValues
import android.provider.CalendarContract
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.defaultDavDeviceBindings
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.settle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * D2/D3 from the app's start: the reconnect review's "Use and continue" on an event the phone
 * changed while the account was removed (its device copy kept) puts radicale's version on the
 * phone; after that the phone's later edit of the kept event reaches radicale with Sync now, and
 * the same pass still brings another client's new event to the phone.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceCalendarKeptSyncFromStartTest {
    @Test
    fun aPhoneEditOfAKeptEventReachesRadicaleAndServerChangesStillReachThePhone(): Unit = TestServers.Radicale("cal", "VCALENDAR").use { dav ->
        val reconnect = reviewDeviceCalendarReconnect(dav) { retitle("Planung (Telefon)") }
        val i18n = reconnect.i18n
        val start = reconnect.start
        click("Planung")
        click(i18n.text("dav_device.use_and_continue"))
        settle { true.takeIf { deviceEvents() == listOf("Planung") } }
        click(i18n.text("dav_device.address_mismatch_change"))
        click(i18n.text("dav_device.reconnect_finish"))
        settle { AppScreen.offMain { defaultDavDeviceBindings().get(reconnect.bindingId) }?.takeIf { it.phase == DavDevicePhase.ACTIVE } }
        assertEquals(listOf("Planung"), deviceEvents())

        // The phone retitles the kept event; another client adds an event on radicale.
        retitle("Planung (verschoben)")
        CalDavEventWriter().create(reconnect.settings, reconnect.url, "Rückruf", "", start + 14_400_000L, start + 16_200_000L)
        click(i18n.text("dav_device.sync_now"))
        settle { true.takeIf { "Rückruf" in deviceEvents() } }
        assertEquals(listOf("Planung (verschoben)", "Rückruf"),
            CalDavEventReader().load(reconnect.settings, reconnect.url, start - 86_400_000L, start + 86_400_000L).map { it.title }.sorted())
        assertEquals(listOf("Planung (verschoben)", "Rückruf"), deviceEvents().sorted())
    }

    /** The phone retitles its (single) event. */
    private fun retitle(title: String) {
        RuntimeEnvironment.getApplication().contentResolver.update(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.TITLE, title)
        }, null, null)
    }
}
