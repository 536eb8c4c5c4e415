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
 * D3 from the app's start, as DeviceCalendarReconnectFromStartTest: the device copy kept at its
 * account's removal gets an event on the phone; the account added again offers the reconnect,
 * whose review offers that event. "Keep separate" takes it off the review's list, and after the
 * finish a "Sync now" leaves it on the phone only, off radicale.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceCalendarKeepSeparateFromStartTest {
    @Test
    fun aPhoneEventKeptSeparateInTheReconnectReviewStaysOnThePhoneOnly(): Unit = TestServers.Radicale("cal", "VCALENDAR").use { dav ->
        val reconnect = reviewDeviceCalendarReconnect(dav) { start -> insertPhoneEvent("Telefonat", start + 7_200_000L, start + 9_000_000L) }
        val i18n = reconnect.i18n
        val start = reconnect.start
        click(i18n.text("dav_device.reconnect_review"))
        click(i18n.text("dav_device.reconnect_new") + ": Telefonat")
        click(i18n.text("dav_device.reconnect_keep_separate"))
        // The review's list comes back without the event.
        settle { texts().takeIf { i18n.text("dav_device.reconnect_review") in it && i18n.text("dav_device.reconnect_new") + ": Telefonat" !in it } }
        click(i18n.text("dav_device.address_mismatch_change"))
        click(i18n.text("dav_device.reconnect_finish"))
        settle { AppScreen.offMain { defaultDavDeviceBindings().get(reconnect.bindingId) }?.takeIf { it.phase == DavDevicePhase.ACTIVE } }

        // The Sync now's pull follows its push: the server's new event on the phone says the push is done.
        CalDavEventWriter().create(reconnect.settings, reconnect.url, "Rückruf", "", start + 14_400_000L, start + 16_200_000L)
        click(i18n.text("dav_device.sync_now"))
        settle { true.takeIf { "Rückruf" in deviceEvents() } }
        assertEquals(listOf("Planung", "Rückruf"),
            CalDavEventReader().load(reconnect.settings, reconnect.url, start - 86_400_000L, start + 86_400_000L).map { it.title }.sorted())
        assertEquals(listOf("Planung", "Rückruf", "Telefonat"), deviceEvents().sorted())
    }
}
