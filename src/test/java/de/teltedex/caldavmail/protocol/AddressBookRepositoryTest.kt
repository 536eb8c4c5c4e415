/*
 * Drives AddressBookRepository against a CardDAV collection on the test server, while
 * CardDavClient reads and writes the same collection directly as the other side. Each test
 * connects the book first, because refresh, save, delete and importCards all take the connected
 * book or its id. The local copy lives in an EncryptedCollectionStore over MemoryText, so nothing
 * outlives the test instance, and dav is closed after each test.
 */
package de.teltedex.caldavmail.protocol

import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.EncryptedCollectionStore
import de.teltedex.caldavmail.domain.SecureTextStorage
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.encodeVCardCards
import de.teltedex.caldavmail.domain.parseVCardFile
import de.teltedex.caldavmail.domain.planContactVCardUpgrade
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Jobs K1, K2, K4 and K8 through AddressBookRepository against radicale's CardDAV. */
class AddressBookRepositoryTest {
    private val dav = TestServers.Radicale("book", "VADDRESSBOOK")
    private val client = CardDavClient()
    // The store's persistence is the Android keystore's encrypted files; here the same
    // EncryptedCollectionStore keeps its text in memory.
    private val repository = AddressBookRepository("local", EncryptedCollectionStore(MemoryText(), "contacts-v1-local"))
    private val source = AddressBookSource(dav.url("book"), TestServers.USER, TestServers.PASSWORD)

    @After
    fun stop() = dav.close()

    /**
     * Lists the cards straight from CardDAV, bypassing the repository, so the assertions see what
     * actually reached the server.
     */
    private fun serverCards() = client.read(dav.url("book"), TestServers.USER, TestServers.PASSWORD)

    /**
     * Builds one CRLF-terminated vCard, and adds an N line only for 3.0. For example, card("old",
     * "Alan Turing", "3.0") puts N:Alan Turing;;;; before END.
     */
    private fun card(uid: String, name: String, version: String = "4.0") =
        "BEGIN:VCARD\r\nVERSION:$version\r\nUID:$uid\r\nFN:$name\r\n" +
            (if (version == "3.0") "N:$name;;;;\r\n" else "") + "END:VCARD\r\n"

    @Test
    fun addsBookAndRefusesWrongPassword() = runBlocking {
        try {
            // A failed connect must throw and leave no book behind. fail throws AssertionError,
            // which the Exception catch does not swallow, so accepting the wrong password fails
            // the test.
            repository.connectCardDav("Privat", source.copy(password = "wrong"), null)
            fail("connected with a wrong password")
        } catch (expected: Exception) {
            assertTrue(repository.books().isEmpty())
        }
        val book = repository.connectCardDav("Privat", source, null)
        assertEquals(listOf("Privat"), repository.books().map { it.name })
        assertEquals(dav.url("book"), book.source?.url)
    }

    @Test
    fun syncsBothWaysAndWritesContactsToTheServer() = runBlocking {
        val book = repository.connectCardDav("Privat", source, null)
        // Server to app.
        client.put(dav.url("book"), dav.url("book") + "grace.vcf", "", card("grace", "Grace Hopper"), TestServers.USER, TestServers.PASSWORD)
        repository.refresh(book)
        assertEquals(listOf("Grace Hopper"), repository.contacts(book.id).map { it.card.displayName })
        // App to server: create, edit, delete.
        val created = repository.save(book, null, VCardDocument(card("ada", "Ada Lovelace")), null)
        assertTrue(serverCards().any { "Ada Lovelace" in it.vcard() })
        repository.save(book, created.id, VCardDocument(card("ada", "Ada King")), created.card)
        assertTrue(serverCards().any { "Ada King" in it.vcard() })
        repository.delete(book, repository.contacts(book.id).single { it.card.uid == "ada" })
        assertEquals(listOf("grace"), serverCards().map { VCardDocument(it.vcard()).uid })
        // A deletion on the server reaches the app.
        val grace = serverCards().single()
        // Deleting with the server's current href and etag acts as another client's change, which
        // refresh must then drop locally.
        client.delete(dav.url("book"), grace.href(), grace.etag(), TestServers.USER, TestServers.PASSWORD)
        repository.refresh(book)
        assertTrue(repository.contacts(book.id).isEmpty())
    }

    @Test
    fun upgradesVCard3BookTo4() = runBlocking {
        client.put(dav.url("book"), dav.url("book") + "old.vcf", "", card("old", "Alan Turing", "3.0"), TestServers.USER, TestServers.PASSWORD)
        val book = repository.connectCardDav("Privat", source, null)
        repository.refresh(book)
        val plan = planContactVCardUpgrade(repository.contacts(book.id))
        assertTrue(plan.canApply)
        // Only the items marked needsWrite are saved, each with its converted preview, and the
        // contact's current card is passed as the previous version.
        plan.items.filter { it.needsWrite }.forEach { item ->
            repository.save(book, item.contact.id, requireNotNull(item.preview.converted), item.contact.card)
        }
        assertTrue(serverCards().single().vcard().contains("VERSION:4.0"))
    }

    @Test
    fun importsAndExportsVcf() = runBlocking {
        val book = repository.connectCardDav("Privat", source, null)
        val file = card("a", "Ada Lovelace") + card("b", "Grace Hopper")
        // importCards returns the number of cards it added. The file holds two cards, with uids a
        // and b, so the first import gives 2.
        assertEquals(2, repository.importCards(book.id, parseVCardFile(file)))
        // A second import of the same file adds nothing.
        assertEquals(0, repository.importCards(book.id, parseVCardFile(file)))
        assertEquals(setOf("a", "b"), serverCards().map { VCardDocument(it.vcard()).uid }.toSet())
        // Encoding all local cards and parsing the text again must give back both display names.
        val exported = encodeVCardCards(repository.contacts(book.id).map { it.card })
        assertEquals(setOf("Ada Lovelace", "Grace Hopper"), parseVCardFile(exported).map { it.displayName }.toSet())
    }

    /**
     * A HashMap-backed SecureTextStorage: read gives null for a name never written or already
     * deleted, and write overwrites.
     */
    private class MemoryText : SecureTextStorage {
        private val values = HashMap<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }
}
