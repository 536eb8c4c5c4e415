package de.teltedex.caldavmail.protocol

import android.Manifest
import android.provider.ContactsContract
import android.provider.Settings
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import morga.contacts.ContactsProviderStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** K5 from the app's start: Settings → Contacts assigns the phone's own contacts to a book, which takes them in. */
@RunWith(RobolectricTestRunner::class)
class LocalContactSourceFromStartTest {
    @Test
    fun thePhoneStorageIsAssignedToABook() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        app.contentResolver.insertPhoneContact("Ada Lovelace")
        startMainActivity()
        val repository = defaultAddressBookRepository()
        val book = runBlocking { repository.createMorgaBook("Privat") }
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        click(i18n.text("settings.tab.contacts"))
        click(i18n.text("contacts.local_source_assignments"))
        click(i18n.text("contacts.sync_with"))
        click("Privat")
        // The row now names the book, and the book holds the phone's contact.
        settle { true.takeIf { i18n.text("contacts.sync_with") !in texts() && "Privat" in texts() } }
        // The import holds the book on the main looper: read with a timeout, so settle can run it.
        val names = settle { runBlocking { withTimeoutOrNull(200) { repository.contacts(book.id) } }?.map { it.card.displayName }?.takeIf { it.isNotEmpty() } }
        assertEquals(listOf("Ada Lovelace"), names)
    }
}
