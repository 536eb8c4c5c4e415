package de.teltedex.caldavmail.protocol

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.VCardDocument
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/**
 * K4 from the app's start: a book of vCard 3.0 cards is upgraded to 4.0 after a backup of the
 * originals. (A CardDAV book on radicale is refused: radicale names no supported vCard versions,
 * which the client reads as a 3.0-only server.) The dialog's progress bar animates while it
 * works, so the looper only runs in bounded rounds (WindowNodes, ComposeNodes), and the test never blocks the
 * main thread while the app's coroutines may hold the book's store.
 */
@RunWith(RobolectricTestRunner::class)
class VCardUpgradeFromStartTest {
    @Test
    fun aVCard3BookIsUpgradedTo4() {
        val app = RuntimeEnvironment.getApplication()
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(app)
        val original = "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:ada\r\nFN:Ada Lovelace\r\nN:Lovelace;Ada;;;\r\nEND:VCARD\r\n"
        runBlocking { defaultAddressBookRepository().let { it.save(it.createMorgaBook("Archiv"), null, VCardDocument(original), null) } }
        val backup = ByteArrayOutputStream()
        val backupUri = Uri.parse("content://files/originals.vcf")
        shadowOf(app.contentResolver).registerOutputStream(backupUri, backup)
        // The backup is read back before anything is changed.
        shadowOf(app.contentResolver).registerInputStreamSupplier(backupUri) { backup.toByteArray().inputStream() }
        val activity = startMainActivity()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("nav.contacts"))
        click(i18n.text("contacts.upgrade_title"))
        click(i18n.text("contacts.upgrade_apply"))
        // The originals are saved where the user picks.
        val request = settle { shadowOf(activity).nextStartedActivityForResult }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(backupUri))
        settle { true.takeIf { i18n.text("contacts.upgrade_saved", mapOf("count" to 1)) in texts() } }
        assertTrue("VERSION:3.0" in backup.toString())
        // Once closed, the list holds the contact and no 3.0 card is left to upgrade.
        click(i18n.text("common.close"))
        val ui = ComposeNodes(activity)
        ui.settle { all -> all.any { "Ada Lovelace" in ui.texts(it) } && all.none { i18n.text("contacts.upgrade_title") in ui.texts(it) } }
    }
}
