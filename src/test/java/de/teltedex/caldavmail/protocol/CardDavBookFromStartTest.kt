package de.teltedex.caldavmail.protocol

import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import de.teltedex.caldavmail.ui.WindowNodes.type
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** K1 from the app's start: a server's address book found from its address (not with a wrong password), added, renamed, removed, and added again and detached. */
@RunWith(RobolectricTestRunner::class)
class CardDavBookFromStartTest {
    @Test
    fun aCardDavBookIsDiscoveredAddedEditedRemovedAndDetached() = TestServers.Radicale("book", "VADDRESSBOOK").use { dav ->
        startMainActivity()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        click(i18n.text("settings.tab.contacts"))
        fun find(password: String) {
            click(i18n.text("contacts.add_book"))
            type(i18n.text("account.server_url"), dav.origin + "/")
            type(i18n.text("account.username"), TestServers.USER)
            type(i18n.text("account.password"), password)
            click(i18n.text("common.search"))
        }
        find("wrong")
        settle { texts().firstOrNull { "401" in it } }
        type(i18n.text("account.password"), TestServers.PASSWORD)
        click(i18n.text("common.search"))
        // Radicale names a collection without a display name by its path.
        click("${TestServers.USER}/book")
        type(i18n.text("contacts.name"), "Privat")
        click(i18n.text("button.add"))
        click(i18n.text("common.edit"))
        type(i18n.text("contacts.name"), "Familie")
        click(i18n.text("common.save"))
        settle { true.takeIf { "Familie" in texts() && "Privat" !in texts() } }
        click(i18n.text("contacts.remove_carddav_action"))
        click(i18n.text("list.delete"))
        settle { true.takeIf { "Familie" !in texts() } }
        // A book detached from its server stays a book of its own, off the CardDAV list.
        find(TestServers.PASSWORD)
        click("${TestServers.USER}/book")
        click(i18n.text("button.add"))
        click(i18n.text("contacts.detach_carddav"))
        settle { true.takeIf { i18n.text("contacts.detach_cloud_done") in texts() && "${TestServers.USER}/book" !in texts() } }
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("nav.contacts"))
        settle { true.takeIf { "${TestServers.USER}/book" in texts() } }
        // Removing or detaching the connection leaves the server's collection alone.
        assertTrue(CardDavClient().discover(dav.url("book"), TestServers.USER, TestServers.PASSWORD).isNotEmpty())
    }
}
