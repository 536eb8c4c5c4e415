/*
 * Puts one card on a radicale book and connects it as a CardDAV book. It then opens Settings ›
 * Contacts from the main activity and switches on the book's device copy through its preview
 * dialog. The check reads the contacts provider directly: it lists structured-name rows whose raw
 * contact carries the app's device account type, and waits until that list is non-empty before
 * comparing it.
 */
package de.teltedex.caldavmail.protocol

import android.Manifest
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.Settings
import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.DAV_DEVICE_CONTACT_ACCOUNT_TYPE
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.settle
import kotlinx.coroutines.runBlocking
import morga.contacts.ContactsProviderStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** K7 from the app's start: a CardDAV book's device copy switched on in Settings › Contacts puts its contacts in the phone's contacts. */
@RunWith(RobolectricTestRunner::class)
class DavDeviceContactActivationFromStartTest {
    @Test
    fun aBooksDeviceCopyIsSwitchedOnInSettings() = TestServers.Radicale("book", "VADDRESSBOOK").use { dav ->
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        // The device copy is bound to this device's key.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(app)
        // The card is PUT before the book is connected, so it is already on the server when the
        // app first reads the book.
        CardDavClient().put(dav.url("book"), dav.url("book") + "ada.vcf", "",
            "BEGIN:VCARD\r\nVERSION:4.0\r\nUID:ada\r\nFN:Ada Lovelace\r\nN:Lovelace;Ada;;;\r\nTEL:+49 30 1234\r\nEND:VCARD\r\n",
            TestServers.USER, TestServers.PASSWORD)
        runBlocking {
            defaultAddressBookRepository().connectCardDav("Privat", AddressBookSource(dav.url("book"), TestServers.USER, TestServers.PASSWORD), null)
        }
        // Filtering on DAV_DEVICE_CONTACT_ACCOUNT_TYPE leaves out any other contacts in the
        // provider. The use block closes the cursor once all names are collected.
        fun deviceNames(): List<String> = app.contentResolver.query(
            ContactsContract.Data.CONTENT_URI, arrayOf(StructuredName.DISPLAY_NAME),
            "${ContactsContract.Data.MIMETYPE}=? AND ${ContactsContract.RawContacts.ACCOUNT_TYPE}=?",
            arrayOf(StructuredName.CONTENT_ITEM_TYPE, DAV_DEVICE_CONTACT_ACCOUNT_TYPE), null,
        )!!.use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }

        startMainActivity()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        click(i18n.text("settings.tab.contacts"))
        click(i18n.text("contacts.local_sources_heading"))
        // The book's entry reviews what the copy takes, then the dialog switches it on.
        click(i18n.text("contacts.preview"))
        click(i18n.text("contacts.enable"))
        // settle returns the list once it has at least one name. The equality then requires
        // exactly one row, so a contact written twice would fail.
        assertEquals(listOf("Ada Lovelace"), settle { deviceNames().takeIf { it.isNotEmpty() } })
    }
}
