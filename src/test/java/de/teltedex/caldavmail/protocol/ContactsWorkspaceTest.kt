/*
 * Hosts ContactsWorkspace alone in a plain ComponentActivity with German texts and a connected
 * radicale book. It walks one contact through create, edit and delete, and reads the server
 * directly after each step. The German labels used in the clicks come from MorgaLanguage.GERMAN,
 * so they only match while that language is provided.
 */
package de.teltedex.caldavmail.protocol

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.ui.ContactsWorkspace
import de.teltedex.caldavmail.ui.LocalMorgaI18n
import de.teltedex.caldavmail.ui.MorgaI18n
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** K3: a contact created, edited and deleted in the contacts workspace reaches radicale's CardDAV. */
@RunWith(RobolectricTestRunner::class)
class ContactsWorkspaceTest {
    private val dav = TestServers.Radicale("book", "VADDRESSBOOK")
    private val client = CardDavClient()

    @After
    fun stop() = dav.close()

    /**
     * Reads every card in the book straight from the server, not through the app, as vCard text.
     */
    private fun serverCards() = client.read(dav.url("book"), TestServers.USER, TestServers.PASSWORD).map { it.vcard() }

    @Test
    fun createsEditsAndDeletesAContactOnTheServer() {
        val app = RuntimeEnvironment.getApplication()
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(app)
        runBlocking {
            defaultAddressBookRepository().connectCardDav(
                "Privat", AddressBookSource(dav.url("book"), TestServers.USER, TestServers.PASSWORD), null,
            )
        }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // setContent replaces the activity's UI with just the workspace, and the composition local
        // supplies the i18n it reads its labels from.
        activity.setContent {
            CompositionLocalProvider(LocalMorgaI18n provides MorgaI18n(MorgaLanguage.GERMAN)) { ContactsWorkspace() }
        }

        val ui = ComposeNodes(activity)
        ui.click("Neuer Kontakt")
        ui.type("Name", "Ada Lovelace")
        ui.type("Telefon", "+49 30 1234")
        ui.click("Speichern")
        // The edit button shows once the reader view is back, and the server is read only after
        // that point.
        ui.shows("Bearbeiten")
        assertTrue(serverCards().single().let { "FN:Ada Lovelace" in it && "+49 30 1234" in it })

        ui.click("Bearbeiten")
        ui.type("Name", "Ada King")
        ui.click("Speichern")
        // Waits, across all root nodes, until the new name shows and the editor's save button is
        // gone.
        ui.settle { all -> all.any { "Ada King" in ui.texts(it) } && all.none { "Speichern" in ui.texts(it) } }
        assertTrue("FN:Ada King" in serverCards().single())

        ui.click("Löschen")
        // After deleting, neither the reader's edit button nor the contact's name may remain in
        // any root. Only then must the book on the server be empty.
        ui.settle { all -> all.none { "Bearbeiten" in ui.texts(it) || "Ada King" in ui.texts(it) } }
        assertEquals(emptyList<String>(), serverCards())
    }
}
