/*
 * Checks a cloud address book from its creation on Settings › Contacts through to a DAV client.
 * The contacts provider class is registered and the contact permissions are granted before the
 * activity starts, because adding the book also writes to Android's contacts. Sign-in and vault
 * setup run in runBlocking; after the activity is up, every suspend call goes through offMain, so
 * the app's looper keeps running while the call waits. The test reads the card over DAV, writes it
 * back changed, syncs and finds the change in the book, then revokes the login and expects 401.
 */
package de.teltedex.caldavmail

import android.Manifest
import android.provider.ContactsContract
import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.MorgaDavScope
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.type
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import morga.cloud.MorgaCloudStandIn
import morga.contacts.ContactsProviderStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Y4 (with K5's cloud address books) from the app's start: a cloud book is added on Settings →
 * Contacts, served over hosted DAV, and a DAV client with the login the app created reads the
 * app's card and writes it back changed, which the app takes in; the revoked login is refused.
 */
@RunWith(RobolectricTestRunner::class)
class HostedDavFromStartTest {
    @Test
    fun aDavClientWithTheAppsLoginReadsAndWritesTheCloudBook() = MorgaCloudStandIn().use { server ->
        System.setProperty("morga.cloudApiUrl", server.baseUrl())
        server.addAccount("dav@example.org", "secret-4")
        server.setPlan("dav@example.org", "abo")
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        val cloud = defaultMorgaCloudController()
        // The session's userId selects the repository, so login and vault come before any book
        // call.
        val session = runBlocking { cloud.login("dav@example.org", "secret-4").also { cloud.initializeVault(it, "secret-4") } }
        val books = defaultAddressBookRepository(session.userId)
        // Adding a cloud book also publishes it into Android's contacts (provider stand-in, permissions granted).
        val app = RuntimeEnvironment.getApplication()
        // Registering the class under ContactsContract.AUTHORITY sends the app's contacts writes
        // to it.
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        startMainActivity()
        val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        click(i18n.text("settings.tab.contacts"))
        click(i18n.text("contacts.morga_address_books"))
        click(i18n.text("button.add"))
        type(i18n.text("contacts.name"), "Praxis")
        click(i18n.text("button.add"))
        // The UI adds the book asynchronously, so the test polls the repository until exactly one
        // book named "Praxis" exists.
        val book = settle { offMain { books.books() }.singleOrNull { it.name == "Praxis" } }

        val anna = offMain { books.save(book, null, VCardDocument(card("Anna")), null) }
        val url = offMain {
            cloud.synchronizeAddressBooks(books)
            cloud.prepareOwnedInventory(defaultCalendarEventStore(), books)
            val served = cloud.service.ownedInventory(session).collections.single { it.id == book.id }
            cloud.selectHostedDavCollection(served, true, "Praxis")
            val login = cloud.hostedDavAccess().createCredential("Thunderbird", listOf(MorgaDavScope(book.id, true)))
            cloud.synchronizeHostedDavSelected()
            // Pairs the scope's collection URL with the created login; both are needed to build
            // the client's URL and header below.
            cloud.hostedDavAccess().access().credentials.single().scopes.single().url!! to login
        }
        val basic = "Basic " + Base64.getEncoder().encodeToString("${url.second.username}:${url.second.password}".toByteArray())
        // A card's DAV resource is named after the contact id, with a .vcf suffix.
        val resource = "${url.first}${anna.id}.vcf"
        assertTrue(dav("GET", resource, basic).second.contains("FN:Anna"))
        // The PUT replaces the card that has the same UID and is expected to answer 201.
        assertEquals(201, dav("PUT", resource, basic, card("Anna Berg")).first)
        // The client's write reaches the book only through this sync; !! fails the test if the
        // sync returns null.
        offMain { cloud.synchronizeHostedDavSelected()!! }
        assertTrue(offMain { books.contacts(book.id) }.single().card.raw.contains("FN:Anna Berg"))
        offMain { cloud.hostedDavAccess().let { it.revokeCredential(it.access().credentials.single().id) } }
        // Once revoked, the same header is refused with 401 on the same resource.
        assertEquals(401, dav("GET", resource, basic).first)
    }

    /**
     * Starts the call on IO, lets settle keep the UI running until the job completes, then await
     * returns its result at once, or rethrows its failure.
     */
    private fun <T : Any> offMain(call: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { call() }
        settle { job.takeIf { it.isCompleted } }
        return runBlocking { job.await() }
    }

    /**
     * Sends one request with the Basic header, plus a body when one is given.
     */
    private fun dav(method: String, url: String, basic: String, body: String? = null): Pair<Int, String> =
        (URL(url).openConnection() as HttpURLConnection).run {
            requestMethod = method
            setRequestProperty("Authorization", basic)
            body?.let { doOutput = true; outputStream.use { out -> out.write(it.toByteArray()) } }
            // The body is read only for status 200; 201 and 401 give an empty string.
            responseCode to (if (responseCode == 200) inputStream.use { String(it.readBytes()) } else "")
        }

    /**
     * The UID is fixed to "anna", so the card the client writes back has the same UID as the app's
     * card; only FN differs.
     */
    private fun card(name: String) = "BEGIN:VCARD\r\nVERSION:4.0\r\nUID:anna\r\nFN:$name\r\nEND:VCARD\r\n"
}
