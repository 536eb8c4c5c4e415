package de.teltedex.caldavmail.protocol

import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.MorgaI18n
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue

/** K1 from the app's start: a server's address book found from its address, added (not with a wrong password) and removed. */
@RunWith(RobolectricTestRunner::class)
class CardDavBookFromStartTest {
    @Test
    fun aCardDavBookIsDiscoveredAddedAndRemoved() = TestServers.Radicale("book", "VADDRESSBOOK").use { dav ->
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        val ui = ComposeNodes(startMainActivity())
        click(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        click(i18n.text("settings.tab.contacts"))
        click(i18n.text("contacts.add_book"))
        ui.type(i18n.text("account.server_url"), dav.origin + "/")
        ui.type(i18n.text("account.username"), TestServers.USER)
        ui.type(i18n.text("account.password"), "wrong")
        click(i18n.text("common.search"))
        ui.shows("HTTP 401")
        ui.type(i18n.text("account.password"), TestServers.PASSWORD)
        click(i18n.text("common.search"))
        click(dav.url("book"))
        ui.type(i18n.text("contacts.name"), "Privat")
        click(i18n.text("button.add"))
        click(i18n.text("contacts.remove_carddav_action"))
        ui.settle { all -> all.none { "Privat" in ui.texts(it) } }
        // Removing the connection leaves the server's collection alone.
        assertTrue(CardDavClient().discover(dav.url("book"), TestServers.USER, TestServers.PASSWORD).isNotEmpty())
    }
}
