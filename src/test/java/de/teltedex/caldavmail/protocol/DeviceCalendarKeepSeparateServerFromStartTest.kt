package de.teltedex.caldavmail.protocol

import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.defaultDavDeviceBindings
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * D3 from the app's start, as DeviceCalendarKeepSeparateFromStartTest: while the device copy is
 * kept at its account's removal, another client adds an event on radicale; the account added again
 * offers the reconnect, whose review offers that event by its href. "Keep separate" takes it off
 * the review's list, and after the finish a "Sync now" leaves it on radicale only, off the phone.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceCalendarKeepSeparateServerFromStartTest {
    @Test
    fun aServerEventKeptSeparateInTheReconnectReviewStaysOffThePhone(): Unit = TestServers.Radicale("cal", "VCALENDAR").use { dav ->
        var uid = ""
        val reconnect = reviewDeviceCalendarReconnect(dav) { start ->
            uid = CalDavEventWriter().create(settings, url, "Laufgruppe", "", start + 7_200_000L, start + 9_000_000L).uid.substringBefore('@')
        }
        val i18n = reconnect.i18n
        val start = reconnect.start
        click(i18n.text("dav_device.reconnect_review"))
        // The row names the server's event by its href's last segment.
        val row = settle { texts().singleOrNull { it.startsWith(i18n.text("dav_device.reconnect_new") + ": ") && uid in it } }
        click(row)
        click(i18n.text("dav_device.reconnect_keep_separate"))
        // The review's list comes back without the event.
        settle { texts().takeIf { i18n.text("dav_device.reconnect_review") in it && row !in it } }
        click(i18n.text("dav_device.address_mismatch_change"))
        click(i18n.text("dav_device.reconnect_finish"))
        settle { AppScreen.offMain { defaultDavDeviceBindings().get(reconnect.bindingId) }?.takeIf { it.phase == DavDevicePhase.ACTIVE } }
        assertEquals(listOf("Planung"), deviceEvents())

        // The server's event added after the finish on the phone says the Sync now's pull ran.
        CalDavEventWriter().create(reconnect.settings, reconnect.url, "Rückruf", "", start + 14_400_000L, start + 16_200_000L)
        click(i18n.text("dav_device.sync_now"))
        settle { true.takeIf { "Rückruf" in deviceEvents() } }
        assertEquals(listOf("Planung", "Rückruf"), deviceEvents().sorted())
        assertEquals(listOf("Laufgruppe", "Planung", "Rückruf"),
            CalDavEventReader().load(reconnect.settings, reconnect.url, start - 86_400_000L, start + 86_400_000L).map { it.title }.sorted())
    }
}
