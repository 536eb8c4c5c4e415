package de.teltedex.caldavmail.protocol

import android.Manifest
import android.content.ContentValues
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.Settings
import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.DAV_DEVICE_CONTACT_ACCOUNT_TYPE
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultDavDeviceBindings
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
 * K7 from the app's start: a book removed in Settings › Contacts while the phone keeps its
 * contacts, then added again there, is reconnected to the kept device copy: the plan is shown,
 * then applied; a contact renamed on the phone meanwhile is offered to decide and goes where chosen.
 */
@RunWith(RobolectricTestRunner::class)
class ContactReconnectFromStartTest {
    private val dav = TestServers.Radicale("book", "VADDRESSBOOK")

    @After
    fun stop() = dav.close()

    @Test
    fun aDeviceCopyKeptWhenItsBookWasRemovedIsReconnectedAfterThePlan() {
        val i18n = reviewContactReconnectPlan(dav, beforeRemoval = {}) {
            // Renamed on the phone while its book is gone.
            renameDeviceContact("Jonas Wirth", "Jonas Weber")
        }
        // The plan: Ada matches the book's card, Jonas is to decide.
        assertTrue(i18n.text("contacts.device_reconnect_counts", mapOf("unchanged" to 1, "choices" to 1)) in texts())
        click(i18n.text("contacts.device_reconnect_confirm"))
        // Jonas is offered with the phone's name; the phone's version is chosen (the row's last button).
        settle { true.takeIf { "Jonas Weber" in texts() && i18n.text("contacts.use_remote") in texts() } }
        assertEquals(DavDevicePhase.ACTIVE, AppScreen.offMain { defaultDavDeviceBindings().list(DEVICE_KEY).single().phase })
        click(i18n.text("contacts.sync_device"))
        // One Jonas on each side: the server's own card renamed, the phone's contact linked to it.
        settle { true.takeIf { i18n.text("contacts.use_remote") !in texts() && AppScreen.clickable(i18n.text("contacts.sync_device")) != null } }
        assertEquals(listOf("Ada Lovelace", "Jonas Weber"), deviceContactNames().sorted())
        val cards = CardDavClient().read(dav.url("book"), TestServers.USER, TestServers.PASSWORD).map { it.vcard() }
        assertEquals(listOf("FN:Jonas Weber"), cards.flatMap { it.lines() }.filter { it.startsWith("FN:Jonas") })
        assertEquals(2, cards.size)
    }
}

private const val DEVICE_KEY = "0123456789abcdef"

private fun deviceContactNames(): List<String> = RuntimeEnvironment.getApplication().contentResolver.query(
    ContactsContract.Data.CONTENT_URI, arrayOf(StructuredName.DISPLAY_NAME),
    "${ContactsContract.Data.MIMETYPE}=? AND ${ContactsContract.RawContacts.ACCOUNT_TYPE}=?",
    arrayOf(StructuredName.CONTENT_ITEM_TYPE, DAV_DEVICE_CONTACT_ACCOUNT_TYPE), null,
)!!.use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }

internal fun renameDeviceContact(from: String, to: String) {
    RuntimeEnvironment.getApplication().contentResolver.update(
        ContactsContract.Data.CONTENT_URI, ContentValues().apply { put(StructuredName.DISPLAY_NAME, to) },
        "${ContactsContract.Data.MIMETYPE}=? AND ${StructuredName.DISPLAY_NAME}=?", arrayOf(StructuredName.CONTENT_ITEM_TYPE, from),
    )
}

/**
 * From the app's start: the cards Ada Lovelace and Jonas Wirth on [dav]'s book, the book's device copy
 * switched on in Settings › Contacts, [beforeRemoval] run there, the book removed keeping its contacts
 * on the phone, [whileDetached] run, the book added again, and its "Planned changes" shown. Gives the
 * screens' i18n.
 */
internal fun reviewContactReconnectPlan(dav: TestServers.Radicale, beforeRemoval: (MorgaI18n) -> Unit, whileDetached: () -> Unit = {}): MorgaI18n {
    val app = RuntimeEnvironment.getApplication()
    Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_KEY)
    AndroidKeyStoreStandIn.install()
    initializeSecureStorage(app)
    CardDavClient().put(dav.url("book"), dav.url("book") + "ada.vcf", "",
        "BEGIN:VCARD\r\nVERSION:4.0\r\nUID:ada\r\nFN:Ada Lovelace\r\nN:Lovelace;Ada;;;\r\nEND:VCARD\r\n",
        TestServers.USER, TestServers.PASSWORD)
    CardDavClient().put(dav.url("book"), dav.url("book") + "jonas-w.vcf", "",
        "BEGIN:VCARD\r\nVERSION:4.0\r\nUID:jonas\r\nFN:Jonas Wirth\r\nN:Wirth;Jonas;;;\r\nEND:VCARD\r\n",
        TestServers.USER, TestServers.PASSWORD)
    runBlocking {
        defaultAddressBookRepository().connectCardDav("Privat", AddressBookSource(dav.url("book"), TestServers.USER, TestServers.PASSWORD), null)
    }
    startMainActivity()
    val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
    click(i18n.text("settings.user_time_zone_confirm"))
    clickDescribed(i18n.text("menu.workspaces"))
    click(i18n.text("menu.settings"))
    click(i18n.text("settings.tab.contacts"))
    // The book's device copy switched on.
    click(i18n.text("contacts.local_sources_heading"))
    click(i18n.text("contacts.preview"))
    click(i18n.text("contacts.enable"))
    settle { true.takeIf { deviceContactNames().isNotEmpty() && i18n.text("contacts.sync_device") in texts() } }
    beforeRemoval(i18n)
    // Removed while the device keeps its copy (the dialog's first choice), then added again.
    click(i18n.text("contacts.remove_carddav_action"))
    settle { true.takeIf { i18n.text("contacts.device_stop_keep") in texts() } }
    click(i18n.text("list.delete"))
    settle { true.takeIf { i18n.text("contacts.device_stop_keep") !in texts() } }
    assertEquals(DavDevicePhase.DETACHED, AppScreen.offMain { defaultDavDeviceBindings().list(DEVICE_KEY).single().phase })
    whileDetached()
    click(i18n.text("contacts.add_book"))
    type(i18n.text("account.server_url"), dav.origin + "/")
    type(i18n.text("account.username"), TestServers.USER)
    type(i18n.text("account.password"), TestServers.PASSWORD)
    click(i18n.text("common.search"))
    click("${TestServers.USER}/book")
    type(i18n.text("contacts.name"), "Privat")
    click(i18n.text("button.add"))
    // The plan is reviewed once the book holds its server's cards (the dialog gone, its buttons back).
    settle { true.takeIf { i18n.text("button.add") !in texts() && AppScreen.clickable(i18n.text("contacts.add_book")) != null } }
    click(i18n.text("contacts.device_reconnect_plan"))
    settle { true.takeIf { i18n.text("contacts.device_reconnect_explanation") in texts() } }
    return i18n
}
