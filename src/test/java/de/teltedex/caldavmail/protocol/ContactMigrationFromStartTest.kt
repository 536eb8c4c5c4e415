package de.teltedex.caldavmail.protocol

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.RawContacts
import android.provider.Settings
import androidkeystore.AndroidKeyStoreStandIn
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.nodes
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
import java.io.ByteArrayOutputStream

/**
 * K5 from the app's start: Settings → Contacts migrates the phone's own contacts into a CardDAV
 * book on radicale, after a backup saved where the user picks; the phone keeps none of them. That
 * book's contacts then move on into a book on a second server, and the first book leaves the app.
 */
@RunWith(RobolectricTestRunner::class)
class ContactMigrationFromStartTest {
    @Test
    fun thePhoneStorageIsMigratedIntoACardDavBook() = TestServers.Radicale("book", "VADDRESSBOOK").use { dav -> TestServers.Radicale("book", "VADDRESSBOOK").use { office ->
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        app.contentResolver.insertPhoneContact("Ada Lovelace")
        fun live() = app.contentResolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts._ID), "${RawContacts.DELETED}=0", null, null)!!.use { it.count }
        val backup = ByteArrayOutputStream()
        val backupUri = Uri.parse("content://files/phone.vcf")
        shadowOf(app.contentResolver).registerOutputStream(backupUri, backup)
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(app)
        runBlocking {
            defaultAddressBookRepository().connectCardDav("Familie", AddressBookSource(dav.url("book"), TestServers.USER, TestServers.PASSWORD), null)
            defaultAddressBookRepository().connectCardDav("Büro", AddressBookSource(office.url("book"), TestServers.USER, TestServers.PASSWORD), null)
        }
        val activity = startMainActivity()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        click(i18n.text("settings.tab.contacts"))
        // The migration sits below the two books' settings: the tab's list scrolls down to it.
        AppScreen.waitFor { nodes().any { SemanticsProperties.VerticalScrollAxisRange in it.config } }
        val list = nodes().first { SemanticsProperties.VerticalScrollAxisRange in it.config && SemanticsActions.ScrollBy in it.config }
        AppScreen.waitFor { i18n.text("contacts.migration") in texts() || !list.config[SemanticsActions.ScrollBy].action!!(0f, 200f) }
        click(i18n.text("contacts.migration"))
        click(i18n.text("contacts.phone_storage"))
        click("Familie")
        click(i18n.text("contacts.migrate_create_morga"))
        // The backup goes where the user picks, before anything is moved (the start's permission requests are passed over).
        val request = settle { shadowOf(activity).nextStartedActivityForResult?.takeIf { it.intent.action == Intent.ACTION_CREATE_DOCUMENT } }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(backupUri))
        settle { true.takeIf { i18n.text("contacts.migration_done") in texts() } }
        assertTrue("FN:Ada Lovelace" in backup.toString())
        assertTrue(CardDavClient().read(dav.url("book"), TestServers.USER, TestServers.PASSWORD).single().vcard().contains("FN:Ada Lovelace"))
        assertEquals(0, live())
        // A contact moved from one book to another: Familie's card reaches Büro's server and
        // Familie's connection leaves the app (removing a connection keeps the server's cards).
        val officeUri = Uri.parse("content://files/familie.vcf")
        shadowOf(app.contentResolver).registerOutputStream(officeUri, ByteArrayOutputStream())
        click("Familie")
        click("Büro")
        click(i18n.text("contacts.migrate_create_morga"))
        val officeRequest = settle { shadowOf(activity).nextStartedActivityForResult?.takeIf { it.intent.action == Intent.ACTION_CREATE_DOCUMENT } }
        shadowOf(activity).receiveResult(officeRequest.intent, Activity.RESULT_OK, Intent().setData(officeUri))
        settle { true.takeIf { "Familie" !in texts() } }
        assertTrue(AppScreen.offMain { defaultAddressBookRepository().books() }.none { it.name == "Familie" })
        assertTrue(CardDavClient().read(office.url("book"), TestServers.USER, TestServers.PASSWORD).single().vcard().contains("FN:Ada Lovelace"))
    } }
}
