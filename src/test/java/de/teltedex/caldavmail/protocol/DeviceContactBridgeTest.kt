/*
 * Exercises the path between a CardDAV address book on radicale and its device copy in the
 * contacts provider. Two vCards are PUT to the server and the book is connected in the repository.
 * Activation with direction BOTH then writes both names into the device account of type
 * DAV_DEVICE_CONTACT_ACCOUNT_TYPE. A device rename and a device delete are pushed by the
 * controller, and an edit saved in the app's book reaches the device on refresh. Finally,
 * management removes the connection with DELETE. Each step reads its binding from the shared
 * bindings store under the same device key.
 */
package de.teltedex.caldavmail.protocol

import android.Manifest
import android.content.ContentValues
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.RawContacts
import android.provider.Settings
import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.DAV_DEVICE_CONTACT_ACCOUNT_TYPE
import de.teltedex.caldavmail.domain.DavDeviceContactActivation
import de.teltedex.caldavmail.domain.DavDeviceContactController
import de.teltedex.caldavmail.domain.DavDeviceContactManagement
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.defaultAddressBookGateway
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultDavDeviceBindings
import de.teltedex.caldavmail.domain.initializeSecureStorage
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
 * K7 and K1: a radicale CardDAV book copied into its own device address book, a device edit and a
 * device delete carried back to the server (each through the guarded write that claims the book
 * for its push first), an edit in the app's book reaching the phone with the book's refresh, then
 * the book removed together with its device copy.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceContactBridgeTest {
    /**
     * A radicale server with a VADDRESSBOOK collection named book; it is created per test instance
     * and closed in stop after each test.
     */
    private val dav = TestServers.Radicale("book", "VADDRESSBOOK")
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = dav.close()

    /**
     * Reads every card in the server collection as raw vCard text.
     */
    private fun serverCards() = CardDavClient().read(dav.url("book"), TestServers.USER, TestServers.PASSWORD).map { it.vcard() }

    /**
     * Lists the display names of structured-name rows of the device book's account type only, so
     * contacts of other accounts are excluded.
     */
    private fun deviceNames(): List<String> = app.contentResolver.query(
        ContactsContract.Data.CONTENT_URI, arrayOf(StructuredName.DISPLAY_NAME),
        "${ContactsContract.Data.MIMETYPE}=? AND ${ContactsContract.RawContacts.ACCOUNT_TYPE}=?",
        arrayOf(StructuredName.CONTENT_ITEM_TYPE, DAV_DEVICE_CONTACT_ACCOUNT_TYPE), null,
    )!!.use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }

    @Test
    fun copiesABookToTheDeviceAndBackThenRemovesIt() = runBlocking {
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        // Sets ANDROID_ID to the same string that is used as deviceKey below.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(app)
        // Each card goes to its own .vcf resource in the collection; only the first card carries a
        // TEL line.
        CardDavClient().put(dav.url("book"), dav.url("book") + "ada.vcf", "",
            "BEGIN:VCARD\r\nVERSION:4.0\r\nUID:ada\r\nFN:Ada Lovelace\r\nN:Lovelace;Ada;;;\r\nTEL:+49 30 1234\r\nEND:VCARD\r\n",
            TestServers.USER, TestServers.PASSWORD)
        CardDavClient().put(dav.url("book"), dav.url("book") + "charles.vcf", "",
            "BEGIN:VCARD\r\nVERSION:4.0\r\nUID:charles\r\nFN:Charles Babbage\r\nN:Babbage;Charles;;;\r\nEND:VCARD\r\n",
            TestServers.USER, TestServers.PASSWORD)
        val repository = defaultAddressBookRepository()
        // Registers the server collection as a book named Privat; the returned book's id keys the
        // review below.
        val book = repository.connectCardDav("Privat", AddressBookSource(dav.url("book"), TestServers.USER, TestServers.PASSWORD), null)
        val bindings = defaultDavDeviceBindings()
        val deviceKey = "0123456789abcdef"
        val activation = DavDeviceContactActivation(bindings, deviceKey, repository, defaultAddressBookGateway())

        // review builds the plan for direction BOTH, and activate must apply it, after which the
        // device shows both names.
        assertTrue(activation.activate(activation.review(book.id, DavDeviceDirection.BOTH)))
        // The names are sorted because the provider's row order is not part of the check.
        assertEquals(listOf("Ada Lovelace", "Charles Babbage"), deviceNames().sorted())

        // Renamed and deleted on the device: the next round carries both to the server.
        val nameRow = "${ContactsContract.Data.MIMETYPE}=? AND ${StructuredName.DISPLAY_NAME}=?"
        app.contentResolver.update(
            ContactsContract.Data.CONTENT_URI, ContentValues().apply { put(StructuredName.DISPLAY_NAME, "Ada King") },
            nameRow, arrayOf(StructuredName.CONTENT_ITEM_TYPE, "Ada Lovelace"),
        )
        // Looks up the raw contact ID behind the second name, so that the whole raw contact is
        // deleted and not just its name row. moveToFirst is unchecked, so a missing row fails the
        // test.
        val charles = app.contentResolver.query(
            ContactsContract.Data.CONTENT_URI, arrayOf(ContactsContract.Data.RAW_CONTACT_ID),
            nameRow, arrayOf(StructuredName.CONTENT_ITEM_TYPE, "Charles Babbage"), null,
        )!!.use { cursor -> cursor.moveToFirst(); cursor.getLong(0) }
        app.contentResolver.delete(RawContacts.CONTENT_URI, "${RawContacts._ID}=?", arrayOf(charles.toString()))
        // single requires that activation created exactly one binding for this device key.
        val binding = bindings.list(deviceKey).single()
        val controller = DavDeviceContactController(bindings, deviceKey, repository, defaultAddressBookGateway())
        // After synchronize, the server holds a single card, and that card has the new name; this
        // shows both the rename and the delete reached it.
        assertTrue(controller.synchronize(binding.id))
        assertTrue("FN:Ada King" in serverCards().single())

        // Edited in the app's book, saved and refreshed as the contacts workspace does: the
        // refresh runs the book's device copy, so the phone shows the edit.
        val ada = repository.contacts(book.id).single()
        // Replaces only the FN line in the card's raw text and passes the previous card alongside
        // the new document.
        repository.save(book, ada.id, VCardDocument(ada.card.raw.replace("FN:Ada King", "FN:Ada Byron")), ada.card)
        // The device is checked right after refreshForUser, the step that is expected to run the
        // book's device copy.
        repository.refreshForUser(book)
        assertTrue("Ada Byron" in deviceNames())

        // K1: removing the book removes its device copy too.
        val management = DavDeviceContactManagement(bindings, deviceKey, repository, controller)
        // The binding is listed again rather than reused, so removeConnection receives its state
        // as it stands after the sync and the refresh.
        val current = bindings.list(deviceKey).single()
        // With DELETE as the stop action, the device book is left with no names and the repository
        // no longer lists the book.
        assertTrue(management.removeConnection(repository.books().single { it.id == book.id }, DavDeviceStopAction.DELETE, null, true, current))
        assertEquals(emptyList<String>(), deviceNames())
        assertTrue(repository.books().none { it.id == book.id })
    }
}
