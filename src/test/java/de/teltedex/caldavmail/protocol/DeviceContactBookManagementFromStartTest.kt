/*
 * Drives the app from its main activity to Settings › Contacts and deletes the device contacts of
 * an account from another sync type. Two raw contacts with structured names are first inserted for
 * one account through the contacts provider. The screens are then walked by their translated
 * labels. The confirmation dialog must show a count of two before delete is pressed, and
 * afterwards no undeleted raw contact of that account may remain.
 */
package de.teltedex.caldavmail.protocol

import android.Manifest
import android.content.ContentValues
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.RawContacts
import android.provider.Settings
import de.teltedex.caldavmail.domain.defaultLanguageStore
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

/** K7 from the app's start: Settings → Contacts reviews another account's device book and deletes its contacts. */
@RunWith(RobolectricTestRunner::class)
class DeviceContactBookManagementFromStartTest {
    @Test
    fun anAccountsDeviceContactsAreReviewedAndDeleted() {
        val app = RuntimeEnvironment.getApplication()
        // Registers the contacts provider under ContactsContract.AUTHORITY, so inserts and queries
        // made through the resolver reach it.
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        // The review is bound to this device's key.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // Counts the account's raw contacts whose DELETED flag is 0, so rows that are only flagged
        // as deleted are not counted.
        fun live() = app.contentResolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts._ID), "${RawContacts.DELETED}=0 AND ${RawContacts.ACCOUNT_NAME}=?", arrayOf("ada@example.org"), null)!!.use { it.count }
        listOf("Ada Lovelace", "Charles Babbage").forEach { name ->
            val rawId = app.contentResolver.insert(RawContacts.CONTENT_URI, ContentValues().apply {
                put(RawContacts.ACCOUNT_TYPE, "org.example.sync")
                put(RawContacts.ACCOUNT_NAME, "ada@example.org")
            })!!.lastPathSegment!!.toLong()
            app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                put(StructuredName.DISPLAY_NAME, name)
            })
        }
        startMainActivity()
        // Labels are resolved in the stored language, so the clicks match the text the app
        // actually shows.
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        click(i18n.text("settings.tab.contacts"))
        click(i18n.text("contacts.local_sources_heading"))
        // Waits until the account name appears among the screen texts, which shows that the device
        // book listing has loaded.
        settle { true.takeIf { "ada@example.org" in texts() } }
        click(i18n.text("contacts.device_book_delete"))
        // Opening the dialog reviews the book: two contacts.
        settle { true.takeIf { i18n.text("contacts.device_book_confirm", mapOf("count" to 2)) in texts() } }
        click(i18n.text("morga.delete"))
        // Waits for the result message with count 2 before the provider is checked directly.
        settle { true.takeIf { i18n.text("contacts.device_book_deleted", mapOf("count" to 2)) in texts() } }
        assertEquals(0, live())
    }
}
