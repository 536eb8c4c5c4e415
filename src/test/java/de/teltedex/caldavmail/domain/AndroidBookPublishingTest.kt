package de.teltedex.caldavmail.domain

import android.Manifest
import android.accounts.AccountManager
import android.app.Application
import android.content.ContentValues
import android.provider.ContactsContract
import androidkeystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import morga.contacts.ContactsProviderStandIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** K6: an app address book published into Android's contacts, and a device edit taken back. */
@RunWith(RobolectricTestRunner::class)
class AndroidBookPublishingTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
    }

    /**
     * Finds the raw contact whose SOURCE_ID is the app's contact id, asserts it belongs to the
     * account named after the book, and returns its _ID. The moveToFirst result is not checked, so
     * a missing row fails at getString.
     */
    private fun rawContact(sourceId: String): Long =
        app.contentResolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_NAME),
            "${ContactsContract.RawContacts.SOURCE_ID}=?",
            arrayOf(sourceId),
            null,
        )!!.use { cursor ->
            cursor.moveToFirst()
            assertEquals("Team", cursor.getString(1))
            cursor.getLong(0)
        }

    private fun displayName(rawId: Long): String? =
        app.contentResolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY),
            "${ContactsContract.RawContacts._ID}=?",
            arrayOf(rawId.toString()),
            null,
        )!!.use { cursor -> cursor.moveToFirst(); cursor.getString(0) }

    @Test
    fun publishesABookAndTakesBackAnEditMadeOnTheDevice() = runBlocking {
        val repository = defaultAddressBookRepository()
        val book = repository.createMorgaBook("Team")
        val ada = repository.save(book, null, VCardDocument.create("Ada Lovelace"), null)

        synchronizeAndroidAddressBooks()
        // single() requires exactly one contacts account of this type, for the one book.
        val account = AccountManager.get(app).getAccountsByType(MORGA_CONTACT_ACCOUNT_TYPE).single()
        assertEquals("Team", account.name)
        // The app's contact id serves as the raw contact's source id.
        val rawId = rawContact(ada.id)
        assertEquals("Ada Lovelace", displayName(rawId))

        // The user adds a phone number in the phone's contacts app (not as the sync adapter).
        app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            // Attaches the new phone row to the published raw contact.
            put(ContactsContract.Data.RAW_CONTACT_ID, rawId)
            put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+49 30 1234")
        })
        synchronizeAndroidAddressBooks()
        // single() requires the edit to update Ada's card rather than add a second contact.
        val card = repository.contacts(book.id).single().card
        assertEquals("Ada Lovelace", card.displayName)
        assertEquals(listOf("+49 30 1234"), card.values("TEL"))
    }
}
