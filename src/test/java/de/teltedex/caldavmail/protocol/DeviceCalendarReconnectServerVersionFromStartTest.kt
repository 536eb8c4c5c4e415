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
 * D3 from the app's start: the reconnect review's "Use and continue" on an event the phone changed
 * while the account was removed (its device copy kept) puts radicale's version on the phone.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceCalendarReconnectServerVersionFromStartTest {
    @Test
    fun useAndContinueTakesTheServersVersionOfAnEventThePhoneChanged(): Unit = TestServers.Radicale("cal", "VCALENDAR").use { dav ->
        val reconnect = reviewDeviceCalendarReconnect(dav) {
            // The phone renames the kept event, so phone and server differ.
            RuntimeEnvironment.getApplication().contentResolver.update(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
                put(CalendarContract.Events.TITLE, "Planung (Telefon)")
            }, null, null)
        }
        val i18n = reconnect.i18n
        click("Planung")
        click(i18n.text("dav_device.use_and_continue"))
        settle { true.takeIf { deviceEvents() == listOf("Planung") } }
        click(i18n.text("dav_device.address_mismatch_change"))
        click(i18n.text("dav_device.reconnect_finish"))
        settle { AppScreen.offMain { defaultDavDeviceBindings().get(reconnect.bindingId) }?.takeIf { it.phase == DavDevicePhase.ACTIVE } }
        assertEquals(listOf("Planung"), deviceEvents())
    }
}
