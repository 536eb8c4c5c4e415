/*
 * Drives the app under Robolectric against a Radicale address book in both directions. The book is
 * connected through the repository before the main activity starts, so the contacts screen can
 * list it. A card is then PUT straight to the server and must appear after the screen's refresh.
 * An edit of its name made in the app must reach the server, which is checked by reading the
 * collection with CardDavClient; use closes the server when the test ends.
 */
package de.teltedex.caldavmail.protocol

import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import de.teltedex.caldavmail.ui.WindowNodes.type
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** K2 from the app's start: a card added on radicale shows after a refresh; its edit in the app reaches the server. */
@RunWith(RobolectricTestRunner::class)
class CardDavSyncFromStartTest {
    @Test
    fun aCardDavBookSyncsBothWays() = TestServers.Radicale("book", "VADDRESSBOOK").use { dav ->
        val client = CardDavClient()
        // Reads every card of the book on each call, so the final wait sees the server's current
        // state and not a snapshot.
        fun serverCards() = client.read(dav.url("book"), TestServers.USER, TestServers.PASSWORD).map { it.vcard() }
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        runBlocking {
            // connectCardDav suspends, hence runBlocking; it runs before startMainActivity so the
            // app starts with the book in place.
            defaultAddressBookRepository().connectCardDav("Privat", AddressBookSource(dav.url("book"), TestServers.USER, TestServers.PASSWORD), null)
        }
        startMainActivity()
        // Labels are looked up in the stored language, so the clicks match the text the app shows.
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("nav.contacts"))
        // The block yields null until the book's name is on screen, and settle keeps waiting while
        // it does.
        settle { true.takeIf { "Privat" in texts() } }
        // Server to app.
        val card = "BEGIN:VCARD\r\nVERSION:4.0\r\nUID:grace\r\nFN:Grace Hopper\r\nEND:VCARD\r\n"
        client.put(dav.url("book"), dav.url("book") + "grace.vcf", "", card, TestServers.USER, TestServers.PASSWORD)
        click(i18n.text("contacts.refresh"))
        // The list is lazy: its rows exist once the window is laid out.
        AppScreen.waitFor { "Grace Hopper" in texts() }
        click("Grace Hopper")
        // App to server.
        click(i18n.text("common.edit"))
        type(i18n.text("contacts.name"), "Grace Murray Hopper")
        click(i18n.text("common.save"))
        // singleOrNull is null unless the book holds exactly one card, so an edit that added a
        // second card instead of replacing the first fails here.
        settle { true.takeIf { serverCards().singleOrNull()?.contains("FN:Grace Murray Hopper") == true } }
        // Makes Unit the result of the use block and of the test method, rather than the settle
        // value.
        Unit
    }
}
