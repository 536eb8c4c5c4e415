/*
 * Inserts one phone contact into the contacts provider and connects a CardDAV book on radicale. It
 * then drives the contacts workspace to move that contact into the book. Finally it checks that
 * the server holds the contact's card and that the provider has no raw contacts left with
 * DELETED=0.
 */
package de.teltedex.caldavmail.protocol

import android.Manifest
import android.provider.ContactsContract
import android.provider.ContactsContract.RawContacts
import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import kotlinx.coroutines.runBlocking
import morga.contacts.ContactsProviderStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** K5 from the app's start: the contacts workspace moves the phone's own contact into a CardDAV book on radicale. */
@RunWith(RobolectricTestRunner::class)
class ContactTransferFromStartTest {
    @Test
    fun aDeviceContactIsMovedIntoACardDavBook() = TestServers.Radicale("book", "VADDRESSBOOK").use { dav ->
        val app = RuntimeEnvironment.getApplication()
        // Registers the provider class under the contacts authority, so the test's own resolver
        // calls and the app's calls reach the same provider.
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        // A move both reads phone contacts and removes them, so both permissions are granted
        // before the app starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        app.contentResolver.insertPhoneContact("Ada Lovelace", "+49 30 1234")
        // Counts only raw contacts not flagged as deleted, so a removal that just sets DELETED=1
        // already counts as gone. use closes the cursor after counting.
        fun live() = app.contentResolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts._ID), "${RawContacts.DELETED}=0", null, null)!!.use { it.count }
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(app)
        runBlocking { defaultAddressBookRepository().connectCardDav("Familie", AddressBookSource(dav.url("book"), TestServers.USER, TestServers.PASSWORD), null) }
        val activity = startMainActivity()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("nav.contacts"))
        click("Familie")
        click(i18n.text("contacts.phone_storage"))
        ComposeNodes(activity).shows("Ada Lovelace")
        click(i18n.text("contacts.transfer"))
        // The book's name is clicked twice: first at 425 to open it in the workspace, here as the
        // transfer target. The second "contacts.transfer" click then runs the transfer with the
        // move option chosen.
        click("Familie")
        click(i18n.text("contacts.transfer_move"))
        click(i18n.text("contacts.transfer"))
        // Matches the completion message, filled with count 1 for the single contact, as a
        // substring of any shown text.
        settle { true.takeIf { texts().any { i18n.text("contacts.transfer_completed", mapOf("count" to 1)) in it } } }
        // Found in the book on the server, gone from the phone.
        assertTrue(CardDavClient().read(dav.url("book"), TestServers.USER, TestServers.PASSWORD).single().vcard().contains("FN:Ada Lovelace"))
        // Zero live raw contacts means the phone's copy was removed after the book received it.
        assertEquals(0, live())
    }
}
