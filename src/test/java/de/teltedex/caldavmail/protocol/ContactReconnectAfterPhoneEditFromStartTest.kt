package de.teltedex.caldavmail.protocol

import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * K7 from the app's start: a phone edit synced to the server, then the book refreshed,
 * before the book is removed keeping its contacts still gives a reconnect plan. The sync's save
 * reads its card back by GET and the refresh by REPORT; both must give the card one text.
 */
@RunWith(RobolectricTestRunner::class)
class ContactReconnectAfterPhoneEditFromStartTest {
    private val dav = TestServers.Radicale("book", "VADDRESSBOOK")

    @After
    fun stop() = dav.close()

    @Test
    fun aPhoneEditSyncedAndRefreshedBeforeTheRemovalStillGivesThePlan() {
        val i18n = reviewContactReconnectPlan(dav, beforeRemoval = { i18n ->
            renameDeviceContact("Ada Lovelace", "Ada King")
            click(i18n.text("contacts.sync_device"))
            settle { true.takeIf { CardDavClient().read(dav.url("book"), TestServers.USER, TestServers.PASSWORD).any { "FN:Ada King" in it.vcard() } } }
            // The next sync refreshes the book first; its button is enabled again once it ended.
            click(i18n.text("contacts.sync_device"))
            settle<Any> { AppScreen.clickable(i18n.text("contacts.sync_device")) }
        })
        // The contacts in sync count as unchanged, none to decide.
        assertTrue(i18n.text("contacts.device_reconnect_counts", mapOf("unchanged" to 2, "choices" to 0)) in texts())
    }
}
