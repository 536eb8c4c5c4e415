package de.teltedex.caldavmail

import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.ui.WindowNodes
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** K3/M5 from the app's start: the mail reader adds a message's sender to a contact book. */
class MailAddSenderFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun theReaderAddsTheSenderToABook() {
        server.deliver("Angebot")
        val repository = defaultAddressBookRepository()
        val book = runBlocking { repository.createMorgaBook("Privat") }
        val ui = withAccount()
        ui.click("Angebot")
        // The sender's address opens its menu; the dialog saves it into the chosen book.
        WindowNodes.click("bob@example.test")
        WindowNodes.click(i18n.text("mail.address_add_contact"))
        WindowNodes.click(i18n.text("contacts.exchange_select_book"))
        WindowNodes.click("Privat")
        WindowNodes.click(i18n.text("subscription.save"))
        ui.shows(i18n.text("mail.address_contact_saved"))
        // Read off the main thread: the screen's own store work resumes there.
        val saved = CompletableFuture.supplyAsync { runBlocking { repository.contacts(book.id) } }
        ui.settle { saved.isDone }
        assertEquals(listOf("bob@example.test"), saved.get().flatMap { it.card.values("EMAIL") })
    }
}
