package de.teltedex.caldavmail.protocol

import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.AppScreen.click
import de.teltedex.caldavmail.ui.MorgaI18n
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import android.app.Activity
import android.content.Intent
import android.net.Uri
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/**
 * K4 from the app's start: a book of vCard 3.0 cards is upgraded to 4.0 after a backup of the
 * originals. (A CardDAV book on radicale is refused: radicale names no supported vCard versions,
 * which the client reads as a 3.0-only server.)
 */
@RunWith(RobolectricTestRunner::class)
class VCardUpgradeFromStartTest {
    @Test
    fun aVCard3BookIsUpgradedTo4() {
        val app = RuntimeEnvironment.getApplication()
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(app)
        val original = "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:ada\r\nFN:Ada Lovelace\r\nN:Lovelace;Ada;;;\r\nEND:VCARD\r\n"
        val repository = defaultAddressBookRepository()
        val book = runBlocking { repository.createMorgaBook("Archiv").also { repository.save(it, null, VCardDocument(original), null) } }
        val backup = ByteArrayOutputStream()
        val backupUri = Uri.parse("content://files/originals.vcf")
        shadowOf(app.contentResolver).registerOutputStream(backupUri, backup)
        // The backup is read back before anything is changed.
        shadowOf(app.contentResolver).registerInputStreamSupplier(backupUri) { backup.toByteArray().inputStream() }
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        val activity = startMainActivity()
        val ui = ComposeNodes(activity)
        click(i18n.text("menu.workspaces"))
        click(i18n.text("nav.contacts"))
        click(i18n.text("contacts.upgrade_title"))
        // The dialog shows a progress bar while it works, so the looper is driven a bounded way.
        ui.click(i18n.text("contacts.upgrade_apply"))
        // The originals are saved where the user picks.
        var request: ShadowActivity.IntentForResult? = null
        ui.settle { request = shadowOf(activity).nextStartedActivityForResult; request != null }
        shadowOf(activity).receiveResult(request!!.intent, Activity.RESULT_OK, Intent().setData(backupUri))
        ui.shows(i18n.text("contacts.upgrade_saved", mapOf("count" to 1)))
        assertTrue("VERSION:3.0" in backup.toString())
        val upgraded = runBlocking { repository.contacts(book.id) }.single().card.raw
        assertTrue("VERSION:4.0" in upgraded && "UID:ada" in upgraded)
    }
}
