package de.teltedex.caldavmail.protocol

import android.provider.CalendarContract
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.settle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * D3 from the app's start, as DeviceCalendarReconnectFromStartTest: the phone deletes the kept
 * device copy's event; the account added again offers the reconnect, whose review puts the
 * server's event back on the phone.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceCalendarRestoreFromStartTest {
    @Test
    fun anEventThePhoneDeletedWhileDetachedIsRestoredFromTheServer(): Unit = TestServers.Radicale("cal", "VCALENDAR").use { dav ->
        val reconnect = reviewDeviceCalendarReconnect(dav) {
            RuntimeEnvironment.getApplication().contentResolver.delete(CalendarContract.Events.CONTENT_URI, "title=?", arrayOf("Planung"))
        }
        assertEquals(emptyList<String>(), deviceEvents())
        click(reconnect.i18n.text("dav_device.reconnect_review"))
        click("Planung")
        click(reconnect.i18n.text("dav_device.use_and_continue"))
        settle { true.takeIf { deviceEvents() == listOf("Planung") } }
        assertEquals(listOf("Planung"), deviceEvents())
    }
}
