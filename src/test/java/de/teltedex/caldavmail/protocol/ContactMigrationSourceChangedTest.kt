package de.teltedex.caldavmail.protocol

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.RawContacts
import android.provider.Settings
import androidkeystore.AndroidKeyStoreStandIn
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.concurrent.CompletableFuture

/**
 * K5's rule: a phone contact changed after the migration took its snapshot (here while the backup
 * picker is open) stops the migration once the book holds the copies, before the source is
 * detached or any contact removed; the phone keeps it as changed.
 */
@RunWith(RobolectricTestRunner::class)
class ContactMigrationSourceChangedTest {
    @Test
    fun aContactChangedDuringTheMigrationStaysOnThePhone() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        app.contentResolver.insertPhoneContact("Ada Lovelace", "+49 30 1234")
        val backupUri = Uri.parse("content://files/phone.vcf")
        shadowOf(app.contentResolver).registerOutputStream(backupUri, ByteArrayOutputStream())
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(app)
        val repository = defaultAddressBookRepository()
        val book = runBlocking { repository.createMorgaBook("Privat") }
        val activity = startMainActivity()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        click(i18n.text("settings.tab.contacts"))
        click(i18n.text("contacts.migration"))
        click(i18n.text("contacts.phone_storage"))
        click("Privat")
        click(i18n.text("contacts.migrate_create_morga"))
        val request = settle { shadowOf(activity).nextStartedActivityForResult?.takeIf { it.intent.action == Intent.ACTION_CREATE_DOCUMENT } }
        // Changed on the phone while the user picks where the backup goes.
        app.contentResolver.update(ContactsContract.Data.CONTENT_URI, ContentValues().apply { put(Phone.NUMBER, "+49 30 9999") },
            "${ContactsContract.Data.MIMETYPE}=?", arrayOf(Phone.CONTENT_ITEM_TYPE))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(backupUri))
        settle { true.takeIf { i18n.text("contacts.migration_source_changed") in texts() } }
        val kept = app.contentResolver.query(ContactsContract.Data.CONTENT_URI, arrayOf(Phone.NUMBER), "${ContactsContract.Data.MIMETYPE}=? AND ${RawContacts.DELETED}=0",
            arrayOf(Phone.CONTENT_ITEM_TYPE), null)!!.use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
        assertEquals(listOf("+49 30 9999"), kept)
        // The book took the copy first: the removal step, not the import, refused.
        // Read off the main thread, which keeps running the app: its store work resumes there.
        val copied = CompletableFuture.supplyAsync { runBlocking { repository.contacts(book.id) } }.let { read -> settle { read.getNow(null) } }
        assertEquals(listOf("Ada Lovelace"), copied.map { it.card.displayName })
    }
}
