/*
 * Tests that a CardDAV address book linked to the phone's own contact storage stays in step with
 * it in both directions. Each step changes one side, runs importContactSource, and checks the
 * reported counts against the phone's Data rows and the server's cards. The steps share one
 * repository, device and link, so they must run in order: each starts from the state the previous
 * one left. The last step wraps the device so that it fails just after writing to the phone, then
 * shows that a plain run confirms the contact and creates no copy.
 */
package de.teltedex.caldavmail.protocol

import android.Manifest
import android.content.ContentValues
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.Settings
import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.SourceContactImport
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultDeviceAddressBook
import de.teltedex.caldavmail.domain.importContactSource
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.domain.linkKey
import de.teltedex.caldavmail.domain.synchronizeLinkedDeviceSources
import kotlinx.coroutines.runBlocking
import morga.contacts.ContactsProviderStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * K5: the phone's own contacts linked to a CardDAV book: imported, edits carried both ways, a double edit kept as a conflict,
 * a creation on the phone left unconfirmed completed by the next run.
 */
@RunWith(RobolectricTestRunner::class)
class LinkedContactSourceTest {
    /**
     * A fresh CardDAV server with one address-book collection for each test instance; it is closed
     * after every test.
     */
    private val dav = TestServers.Radicale("book", "VADDRESSBOOK")
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = dav.close()

    /**
     * Returns the raw vCard text of every card on the server, so checks look for substrings such
     * as an FN line.
     */
    private fun serverCards() = CardDavClient().read(dav.url("book"), TestServers.USER, TestServers.PASSWORD).map { it.vcard() }

    /**
     * Reads the display name of the first structured-name row only; the `!!` turns a missing
     * cursor into a test failure, and an empty result fails in getString.
     */
    private fun phoneName(): String = app.contentResolver.query(
        ContactsContract.Data.CONTENT_URI, arrayOf(StructuredName.DISPLAY_NAME), "${ContactsContract.Data.MIMETYPE}=?", arrayOf(StructuredName.CONTENT_ITEM_TYPE), null,
    )!!.use { it.moveToFirst(); it.getString(0) }

    /**
     * Walks the cursor with moveToNext until it runs out, so the list holds one display name for
     * each structured-name row.
     */
    private fun phoneNames(): List<String> = app.contentResolver.query(
        ContactsContract.Data.CONTENT_URI, arrayOf(StructuredName.DISPLAY_NAME), "${ContactsContract.Data.MIMETYPE}=?", arrayOf(StructuredName.CONTENT_ITEM_TYPE), null,
    )!!.use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }

    /**
     * Rewrites every structured-name row, not just one, so it is only called while the phone holds
     * a single contact.
     */
    private fun renameOnPhone(name: String) = app.contentResolver.update(
        ContactsContract.Data.CONTENT_URI, ContentValues().apply { put(StructuredName.DISPLAY_NAME, name) },
        "${ContactsContract.Data.MIMETYPE}=?", arrayOf(StructuredName.CONTENT_ITEM_TYPE),
    )

    @Test
    fun linksThePhoneStorageToABookBothWays() = runBlocking {
        // Puts the contacts provider class behind ContactsContract's authority, so every
        // contentResolver call in this test reaches it.
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        // Permissions are granted in advance because each import below passes
        // allowPermissionPrompt = false.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        // Fixes Settings.Secure.ANDROID_ID for this run before the device address book is created.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        AndroidKeyStoreStandIn.install()
        // Secure storage is set up once the key store is installed and before any repository is
        // created.
        initializeSecureStorage(app)
        // A contact the user keeps in the phone's own storage (no account).
        app.contentResolver.insertPhoneContact("Ada Lovelace", "+49 30 1234")
        val repository = defaultAddressBookRepository()
        val book = repository.connectCardDav("Privat", AddressBookSource(dav.url("book"), TestServers.USER, TestServers.PASSWORD), null)
        val device = defaultDeviceAddressBook()
        // single throws unless exactly one writable source has the key "phone", and `!!` fails the
        // test if the device offers no link key.
        val deviceKey = device.linkDeviceKey()!!
        val phone = device.writableSources().single { it.key == "phone" }
        val link = repository.createContactSourceLink(book.id, deviceKey, phone.linkKey(deviceKey), "Telefon")

        // The first run must return an empty list of exceptions, and the contact must then reach
        // the server with both its name and its number.
        assertEquals(emptyList<Exception>(), synchronizeLinkedDeviceSources(device, repository, { true }, false) {})
        assertTrue(serverCards().single().let { "FN:Ada Lovelace" in it && "+49 30 1234" in it })

        // Renamed in the book: the phone's contact follows.
        val ada = repository.contacts(book.id).single()
        // The old card is passed with the new one, so the repository saves it as an edit of that
        // version; the import below then reports the change as EXPORTED to the phone.
        repository.save(book, ada.id, ada.card.withDisplayName("Ada King"), ada.card)
        assertEquals(mapOf(SourceContactImport.EXPORTED to 1), importContactSource(device, phone, repository, link, allowPermissionPrompt = false))
        assertEquals("Ada King", phoneName())

        // Renamed on the phone: the book and the server follow.
        renameOnPhone("Ada Byron")
        // Only the phone side changed, so the import counts it as UPDATED, and the new name
        // reaches the server.
        assertEquals(mapOf(SourceContactImport.UPDATED to 1), importContactSource(device, phone, repository, link, allowPermissionPrompt = false))
        assertTrue("FN:Ada Byron" in serverCards().single())

        // Renamed on both sides: neither overwrites the other.
        renameOnPhone("Ada (Telefon)")
        repository.contacts(book.id).single().let { repository.save(book, it.id, it.card.withDisplayName("Ada (Buch)"), it.card) }
        // Both sides changed since the last run, so the contact is counted as a CONFLICT: the
        // phone keeps its name and the server keeps the book's.
        assertEquals(mapOf(SourceContactImport.CONFLICT to 1), importContactSource(device, phone, repository, link, allowPermissionPrompt = false))
        assertEquals("Ada (Telefon)", phoneName())
        assertTrue("FN:Ada (Buch)" in serverCards().single())

        // A contact only the book has goes to the phone; the app stops after writing it there,
        // before confirming it: the next run confirms it, neither taking it in nor writing it again.
        val grace = repository.save(book, null, VCardDocument.create("Grace Hopper"), null)
        // Delegates everything to the real device, but createLinkedContact performs the real write
        // and then throws, so the contact exists on the phone without being confirmed.
        val stopping = object : DeviceAddressBook by device {
            override suspend fun createLinkedContact(source: DeviceContactSource, card: VCardDocument) =
                device.createLinkedContact(source, card).let { error("stopped") }
        }
        // The sync collects the thrown error instead of letting it escape; its message is the only
        // entry.
        assertEquals(listOf("stopped"), synchronizeLinkedDeviceSources(stopping, repository, { true }, false) {}.map { it.message })
        // The earlier contact is still a conflict; the new one is UNCHANGED, so it was neither
        // imported as a new contact nor written to the phone again.
        assertEquals(
            mapOf(SourceContactImport.CONFLICT to 1, SourceContactImport.UNCHANGED to 1),
            importContactSource(device, phone, repository, link, allowPermissionPrompt = false),
        )
        // Two names on the phone, so the interrupted write left no duplicate.
        assertEquals(listOf("Ada (Telefon)", "Grace Hopper"), phoneNames().sorted())
        assertEquals(2, repository.contacts(book.id).size)
        // Exactly one location for the new contact, no longer pending and with exactly one
        // confirmation.
        assertTrue(repository.linkedContactLocations(book.id, grace.id).single().let { !it.pending && it.confirmed.size == 1 })
    }
}
