package de.teltedex.caldavmail.protocol

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.RawContacts
import androidkeystore.AndroidKeyStoreStandIn
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.ui.ContactExchangeSettings
import de.teltedex.caldavmail.ui.ExchangeFileType
import de.teltedex.caldavmail.ui.ExternalExchangeFile
import de.teltedex.caldavmail.ui.LocalMorgaI18n
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes
import java.io.ByteArrayOutputStream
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
 * K8: a CardDAV book exported to a .vcf the user picks, and a .vcf imported into it (radicale) and
 * into the phone's own contacts.
 */
@RunWith(RobolectricTestRunner::class)
class ContactExchangeTest {
    private val dav = TestServers.Radicale("book", "VADDRESSBOOK")

    @After
    fun stop() = dav.close()

    private fun screen(exportOnly: Boolean): Pair<ComponentActivity, ComposeNodes> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            CompositionLocalProvider(LocalMorgaI18n provides MorgaI18n(MorgaLanguage.GERMAN)) { ContactExchangeSettings(exportOnly = exportOnly) }
        }
        return activity to ComposeNodes(activity)
    }

    /** Answers the document picker the screen opened with [uri], as the user choosing a file. */
    private fun pick(activity: ComponentActivity, ui: ComposeNodes, action: String, uri: Uri) {
        var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        ui.settle { request = shadowOf(activity).nextStartedActivityForResult; request != null }
        assertEquals(action, request!!.intent.action)
        shadowOf(activity).receiveResult(request!!.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun exportsABookToAFileAndImportsAFileIntoIt() {
        val app = RuntimeEnvironment.getApplication()
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(app)
        val repository = defaultAddressBookRepository()
        val book = runBlocking {
            repository.connectCardDav("Privat", AddressBookSource(dav.url("book"), TestServers.USER, TestServers.PASSWORD), null)
                .also { repository.save(it, null, VCardDocument.create("Ada Lovelace", "ada@example.org"), null) }
        }

        val exported = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("content://files/out.vcf"), exported)
        val (exporter, out) = screen(exportOnly = true)
        out.shows("Privat")
        out.click("Exportieren")
        pick(exporter, out, Intent.ACTION_CREATE_DOCUMENT, Uri.parse("content://files/out.vcf"))
        out.shows("1 Kontakte exportiert")
        assertTrue("FN:Ada Lovelace" in exported.toString())

        // The server stores Grace with her lines in its own order (FN before N).
        val file = "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:grace\r\nN:Hopper;Grace;;;\r\nFN:Grace Hopper\r\nEND:VCARD\r\n" + exported
        shadowOf(app.contentResolver).registerInputStream(Uri.parse("content://files/in.vcf"), file.byteInputStream())
        val (importer, import) = screen(exportOnly = false)
        import.shows("Privat")
        import.click("Importieren")
        pick(importer, import, Intent.ACTION_OPEN_DOCUMENT, Uri.parse("content://files/in.vcf"))
        // Ada is in the book already: only Grace is new.
        import.shows("1 Kontakte importiert, 1 bereits vorhanden")
        val server = CardDavClient().read(dav.url("book"), TestServers.USER, TestServers.PASSWORD).map { it.vcard() }
        assertEquals(2, server.size)
        assertTrue(server.any { "FN:Grace Hopper" in it })
        // Read off the main thread: the screen's own store work resumes there.
        val local = java.util.concurrent.CompletableFuture.supplyAsync { runBlocking { repository.contacts(book.id) } }
        import.settle { local.isDone }
        assertEquals(2, local.get().size)

        // The same file again: both cards are there with the same UID and content.
        shadowOf(app.contentResolver).registerInputStream(Uri.parse("content://files/again.vcf"), file.byteInputStream())
        val (repeater, repeat) = screen(exportOnly = false)
        repeat.shows("Privat")
        repeat.click("Importieren")
        pick(repeater, repeat, Intent.ACTION_OPEN_DOCUMENT, Uri.parse("content://files/again.vcf"))
        repeat.shows("0 Kontakte importiert, 2 bereits vorhanden")

        // Into the phone's own contacts, which hold Ada already under the same number and name
        // (the phone gives her its own UID): only Grace is written.
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        app.contentResolver.insertPhoneContact("Ada Lovelace", "+49 30 1234")
        val phoneFile = "BEGIN:VCARD\r\nVERSION:4.0\r\nUID:ada\r\nFN:Ada Lovelace\r\nTEL:+49 30 1234\r\nEND:VCARD\r\n" +
            "BEGIN:VCARD\r\nVERSION:4.0\r\nUID:grace\r\nFN:Grace Hopper\r\nTEL:+1 555 0100\r\nEND:VCARD\r\n"
        shadowOf(app.contentResolver).registerInputStream(Uri.parse("content://files/phone.vcf"), phoneFile.byteInputStream())
        val (phoneImporter, phone) = screen(exportOnly = false)
        phone.click("Adressbuch wählen")
        // The book choice opens as a menu in a window of its own.
        WindowNodes.click("Telefonspeicher")
        phone.click("Importieren")
        pick(phoneImporter, phone, Intent.ACTION_OPEN_DOCUMENT, Uri.parse("content://files/phone.vcf"))
        phone.shows("1 Kontakte importiert, 1 bereits vorhanden")
        val names = app.contentResolver.query(
            ContactsContract.Data.CONTENT_URI, arrayOf(StructuredName.DISPLAY_NAME),
            "${ContactsContract.Data.MIMETYPE}=?", arrayOf(StructuredName.CONTENT_ITEM_TYPE), null,
        )!!.use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
        assertEquals(listOf("Ada Lovelace", "Grace Hopper"), names.sorted())
    }

    @Test
    fun importsTheNextOpenedFileOnTheSamePage() {
        val app = RuntimeEnvironment.getApplication()
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(app)
        val repository = defaultAddressBookRepository()
        runBlocking {
            // The process keeps the books of the class's other case: the page is to offer one book.
            repository.books().filter { it.source != null }.forEach { repository.removeCardDavConnection(it) }
            repository.connectCardDav("Privat", AddressBookSource(dav.url("book"), TestServers.USER, TestServers.PASSWORD), null)
        }
        fun opened(vararg names: String) = ExternalExchangeFile(ExchangeFileType.VCARD) {
            names.joinToString("") { "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:$it\r\nFN:$it\r\nEND:VCARD\r\n" }.encodeToByteArray()
        }
        val file = mutableStateOf(opened("Ada"))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            CompositionLocalProvider(LocalMorgaI18n provides MorgaI18n(MorgaLanguage.GERMAN)) { ContactExchangeSettings(externalFile = file.value) }
        }
        val ui = ComposeNodes(activity)
        ui.click("In dieses Adressbuch importieren")
        ui.shows("1 Kontakte importiert, 0 bereits vorhanden")
        // The next file opened from another app comes onto the same page, with its own import.
        file.value = opened("Grace", "Linus")
        ui.click("In dieses Adressbuch importieren")
        ui.shows("2 Kontakte importiert, 0 bereits vorhanden")
    }
}
