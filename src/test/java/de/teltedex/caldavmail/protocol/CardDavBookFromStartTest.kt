/*
 * Walks address-book setup in the contacts settings against a local CardDAV server and a local
 * cloud server, then checks the outcome from both sides. The cloud account is created and given a
 * plan, and this device logs in and initializes its vault before the activity starts, so the book
 * added later is pushed to the account. The test first searches with a wrong password and waits
 * for a 401 message, then searches again and adds the collection as "Privat". It reads the origin
 * back through a second controller whose stores live only in memory, then renames, removes,
 * re-adds and detaches the book. A final discover shows that the server's collection survived.
 */
package de.teltedex.caldavmail.protocol

import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.AndroidMorgaCloudService
import de.teltedex.caldavmail.domain.EncryptedAccountStore
import de.teltedex.caldavmail.domain.EncryptedCollectionStore
import de.teltedex.caldavmail.domain.EncryptedMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.EncryptedMorgaVaultStateStore
import de.teltedex.caldavmail.domain.EncryptedPreferencesStore
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.SecureTextStorage
import de.teltedex.caldavmail.domain.cardDavCollectionIdentity
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.AppScreen.offMain
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import de.teltedex.caldavmail.ui.WindowNodes.type
import kotlinx.coroutines.runBlocking
import morga.cloud.MorgaCloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * K1 from the app's start: a server's address book found from its address (not with a wrong
 * password), added, renamed, removed, and added again and detached. Signed in to the cloud, the
 * added book's CardDAV origin goes to the account, where a second device reads it.
 */
@RunWith(RobolectricTestRunner::class)
class CardDavBookFromStartTest {
    /**
     * Both servers are closed by use when the body returns or throws.
     */
    @Test
    fun aCardDavBookIsDiscoveredAddedEditedRemovedAndDetached() = TestServers.Radicale("book", "VADDRESSBOOK").use { dav ->
        MorgaCloudStandIn().use { cloudServer -> discoverAddEditRemoveDetach(dav, cloudServer) }
    }

    private fun discoverAddEditRemoveDetach(dav: TestServers.Radicale, cloudServer: MorgaCloudStandIn) {
        // Points the app's cloud client at the local server; this is set before any controller is
        // built.
        System.setProperty("morga.cloudApiUrl", cloudServer.baseUrl())
        cloudServer.addAccount("k1@example.org", "secret-k1")
        cloudServer.setPlan("k1@example.org", "abo")
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        val cloud = defaultMorgaCloudController()
        // login returns the session that initializeVault needs, together with the same password.
        runBlocking { cloud.login("k1@example.org", "secret-k1").also { cloud.initializeVault(it, "secret-k1") } }
        startMainActivity()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        click(i18n.text("settings.tab.contacts"))
        // Opens the add-book dialog and searches; it is used twice, first with a wrong password
        // and later to add the book again.
        fun find(password: String) {
            click(i18n.text("contacts.add_book"))
            type(i18n.text("account.server_url"), dav.origin + "/")
            type(i18n.text("account.username"), TestServers.USER)
            type(i18n.text("account.password"), password)
            click(i18n.text("common.search"))
        }
        find("wrong")
        // A text containing "401" shows that the server refused the credentials, so only the
        // password field is retyped for the second search.
        settle { texts().firstOrNull { "401" in it } }
        type(i18n.text("account.password"), TestServers.PASSWORD)
        click(i18n.text("common.search"))
        // Radicale names a collection without a display name by its path.
        click("${TestServers.USER}/book")
        type(i18n.text("contacts.name"), "Privat")
        click(i18n.text("button.add"))
        // The account learns which collection the device's new book mirrors: a second device
        // pulls the origin under the book's name.
        settle { cloudServer.recordCiphers("k1@example.org", "contact.carddav-origin").singleOrNull() }
        // The second device's stores all write into the in-memory map, so whatever it reads
        // arrives from the cloud and not from this device's storage.
        val second = secondDevice()
        // Login, vault setup and sync are network calls, so they run away from the main thread,
        // which returns the origins.
        val origins = offMain {
            val session = second.login("k1@example.org", "secret-k1").also { second.initializeVault(it, "secret-k1") }
            // The cloud user's copy and a separate "local" repository are filled by
            // synchronizeAddressBooks; only the copy's CardDAV origins are compared.
            val copy = AddressBookRepository(session.userId, EncryptedCollectionStore(memory, "contacts-v1"))
            second.synchronizeAddressBooks(copy, AddressBookRepository("local", EncryptedCollectionStore(memory, "local-books")))
            copy.directCardDavOrigins()
        }
        // Exactly one origin is expected: the book collection's identity paired with the name
        // typed in the dialog.
        assertEquals(listOf(cardDavCollectionIdentity(dav.url("book")) to "Privat"), origins.map { it.collection to it.label })
        click(i18n.text("common.edit"))
        type(i18n.text("contacts.name"), "Familie")
        click(i18n.text("common.save"))
        // The rename counts as saved once the new name shows and the old one is gone.
        settle { true.takeIf { "Familie" in texts() && "Privat" !in texts() } }
        click(i18n.text("contacts.remove_carddav_action"))
        // Confirms the removal in the dialog that follows.
        click(i18n.text("list.delete"))
        settle { true.takeIf { "Familie" !in texts() } }
        // A book detached from its server stays a book of its own, off the CardDAV list.
        find(TestServers.PASSWORD)
        click("${TestServers.USER}/book")
        click(i18n.text("button.add"))
        // Detaching keeps the book locally but drops it from the CardDAV list, which the wait
        // below checks together with the done message.
        click(i18n.text("contacts.detach_carddav"))
        settle { true.takeIf { i18n.text("contacts.detach_cloud_done") in texts() && "${TestServers.USER}/book" !in texts() } }
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("nav.contacts"))
        // In the contacts section the detached book still shows under its path name.
        settle { true.takeIf { "${TestServers.USER}/book" in texts() } }
        // Removing or detaching the connection leaves the server's collection alone.
        assertTrue(CardDavClient().discover(dav.url("book"), TestServers.USER, TestServers.PASSWORD).isNotEmpty())
    }

    /** A second device of the same account: its own stores, in memory. */
    private val memory = object : SecureTextStorage {
        // Shared by all five stores of the second device and keyed by store name; read returns
        // null for a name never written.
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    /**
     * The controller gets the service object and four encrypted stores, each built over the same
     * in-memory storage.
     */
    private fun secondDevice() = MorgaCloudController(
        AndroidMorgaCloudService, EncryptedMorgaCloudSessionStore(memory), EncryptedAccountStore(memory),
        EncryptedPreferencesStore(memory), EncryptedMorgaVaultStateStore(memory),
    )
}
