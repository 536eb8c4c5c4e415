package de.teltedex.caldavmail.protocol

import android.Manifest
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.Settings
import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.DAV_DEVICE_CONTACT_ACCOUNT_TYPE
import de.teltedex.caldavmail.domain.DavDeviceContactActivation
import de.teltedex.caldavmail.domain.DavDeviceContactController
import de.teltedex.caldavmail.domain.DavDeviceContactManagement
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.defaultAddressBookGateway
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultDavDeviceBindings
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
 * K7 from the app's start: a device copy kept when its book was removed is reconnected to the
 * book added again, in Settings › Contacts: the plan is shown, then applied.
 */
@RunWith(RobolectricTestRunner::class)
class ContactReconnectFromStartTest {
    private val dav = TestServers.Radicale("book", "VADDRESSBOOK")
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = dav.close()

    private fun deviceNames(): List<String> = app.contentResolver.query(
        ContactsContract.Data.CONTENT_URI, arrayOf(StructuredName.DISPLAY_NAME),
        "${ContactsContract.Data.MIMETYPE}=? AND ${ContactsContract.RawContacts.ACCOUNT_TYPE}=?",
        arrayOf(StructuredName.CONTENT_ITEM_TYPE, DAV_DEVICE_CONTACT_ACCOUNT_TYPE), null,
    )!!.use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }

    @Test
    fun aKeptDeviceCopyIsReconnectedToItsBookAfterThePlan() {
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(app)
        CardDavClient().put(dav.url("book"), dav.url("book") + "ada.vcf", "",
            "BEGIN:VCARD\r\nVERSION:4.0\r\nUID:ada\r\nFN:Ada Lovelace\r\nN:Lovelace;Ada;;;\r\nEND:VCARD\r\n",
            TestServers.USER, TestServers.PASSWORD)
        val source = AddressBookSource(dav.url("book"), TestServers.USER, TestServers.PASSWORD)
        val deviceKey = "0123456789abcdef"
        val bindings = defaultDavDeviceBindings()
        runBlocking {
            // The book is copied to the device, then removed while the device keeps its copy.
            val repository = defaultAddressBookRepository()
            val book = repository.connectCardDav("Privat", source, null)
            val activation = DavDeviceContactActivation(bindings, deviceKey, repository, defaultAddressBookGateway())
            assertTrue(activation.activate(activation.review(book.id, DavDeviceDirection.BOTH)))
            val controller = DavDeviceContactController(bindings, deviceKey, repository, defaultAddressBookGateway())
            val management = DavDeviceContactManagement(bindings, deviceKey, repository, controller)
            assertTrue(management.removeConnection(book, DavDeviceStopAction.KEEP, null, false, bindings.list(deviceKey).single()))
            assertEquals(DavDevicePhase.DETACHED, bindings.list(deviceKey).single().phase)
            repository.connectCardDav("Privat", source, null)
        }
        startMainActivity()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        click(i18n.text("settings.tab.contacts"))
        click(i18n.text("contacts.local_sources_heading"))
        click(i18n.text("contacts.device_reconnect_plan"))
        // The plan: the kept contact matches the book's card, nothing to decide.
        settle { true.takeIf { i18n.text("contacts.device_reconnect_explanation") in texts() } }
        assertTrue(i18n.text("contacts.device_reconnect_counts", mapOf("unchanged" to 1, "choices" to 0)) in texts())
        click(i18n.text("contacts.device_reconnect_confirm"))
        settle { true.takeIf { i18n.text("contacts.sync_device") in texts() } }
        assertEquals(DavDevicePhase.ACTIVE, runBlocking { bindings.list(deviceKey).single().phase })
        assertEquals(listOf("Ada Lovelace"), deviceNames())
    }
}
