package de.teltedex.caldavmail.protocol

import android.content.Intent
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** K3 from the app's start: a contact written in the editor is saved to radicale, listed, read, and its number dialled; the book's format information reads the server. */
@RunWith(RobolectricTestRunner::class)
class ContactsWorkspaceFromStartTest {
    @Test
    fun aNewContactIsSavedReadAndDialled() = TestServers.Radicale("book", "VADDRESSBOOK").use { dav ->
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        initializeSecureStorage(app)
        runBlocking {
            defaultAddressBookRepository().connectCardDav("Privat", AddressBookSource(dav.url("book"), TestServers.USER, TestServers.PASSWORD), null)
        }
        startMainActivity()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("nav.contacts"))
        click(i18n.text("contacts.new_contact"))
        type(i18n.text("contacts.name"), "Ada Lovelace")
        type(i18n.text("contacts.phone"), "+49 30 1234")
        click(i18n.text("common.save"))
        settle { true.takeIf { i18n.text("common.edit") in texts() } }
        val card = CardDavClient().read(dav.url("book"), TestServers.USER, TestServers.PASSWORD).single().vcard()
        assertTrue("FN:Ada Lovelace" in card && "+49 30 1234" in card)
        // The name is split into N as the list shows it: given name first, family name last.
        assertTrue(card, card.lines().any { it.trim() == "N:Lovelace;Ada;;;" })
        // Back in the list, the contact's row opens the reader again.
        AppScreen.waitFor { i18n.text("common.back") in texts() }
        click(i18n.text("common.back"))
        AppScreen.waitFor { "Ada Lovelace" in texts() && i18n.text("common.edit") !in texts() }
        click("Ada Lovelace")
        AppScreen.waitFor { "+49 30 1234" in texts() }
        // The reader's call action hands the number to the dialer.
        clickDescribed(i18n.text("contacts.call"))
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("+49 30 1234", dial.data?.schemeSpecificPart)
        // The book's format information asks its server, then names the format new contacts get.
        click(i18n.text("contacts.format_information"))
        val formats = listOf("3.0", "4.0").map { i18n.text("contacts.format_new", mapOf("version" to it)) }
        AppScreen.waitFor { texts().any { it in formats } }
    }
}
