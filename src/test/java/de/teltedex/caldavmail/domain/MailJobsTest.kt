/*
 * Drives the app's mail services against a fresh MailTestServer in each test. The tests cover
 * connection checks and account storage, folder roles, loading messages and attachments, and
 * sending through the outbox. They also cover search, move and delete with undo, and hearing new
 * mail while the app is visible. Setup installs the key store before secure storage is initialized
 * and only then starts the server, and each server is closed after its test, so ports and
 * mailboxes are never shared between tests.
 */
package de.teltedex.caldavmail.domain

import android.content.Context
import androidkeystore.AndroidKeyStoreStandIn
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode

/**
 * M1, M3–M8 and M9's IMAP IDLE through the app's own mail services against GreenMail on 127.0.0.1. Conscrypt stays
 * off so GreenMail's TLS server and the app's client both use the JVM's provider and trust store.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MailJobsTest {
    private lateinit var server: MailTestServer
    private lateinit var context: Context

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        context = RuntimeEnvironment.getApplication()
        initializeSecureStorage(context)
        server = MailTestServer()
    }

    @After
    fun stop() = server.close()

    @Test
    fun accountAddedByHandAfterConnectionTestAndWrongPasswordRefused() = runBlocking {
        val tester = defaultConnectionTester()
        assertTrue(tester.testMail(server.account(), MailConnectionProtocol.IMAP).success)
        assertTrue(tester.testMail(server.account(), MailConnectionProtocol.SMTP).success)
        // The same account with the password replaced must fail the IMAP check.
        assertFalse(tester.testMail(server.account("wrong"), MailConnectionProtocol.IMAP).success)
        defaultAccountStore().save(server.account())
        // The stored account's key is expected to be its email address.
        assertEquals(listOf("alice@example.test"), defaultAccountStore().list().map { it.accountKey() })
    }

    @Test
    fun foldersAndMessagesListed() = runBlocking {
        server.deliver("Hallo")
        val folders = defaultMailboxReader().listFolders(server.account())
        assertTrue(folders.any { it.role == MailboxRole.INBOX })
        // Sent and Trash are recognized by role under the folder names MailTestServer creates.
        assertTrue(folders.any { it.role == MailboxRole.SENT && it.id == "Sent" })
        assertTrue(folders.any { it.role == MailboxRole.TRASH && it.id == "Trash" })
        assertEquals(listOf("Hallo"), defaultMailboxReader().load(server.account()).messages.map { it.subject })
    }

    @Test
    fun messageWithAttachmentOpened() = runBlocking {
        server.deliver("Vertrag", pdf = true)
        val snapshot = defaultMailboxReader().load(server.account())
        val message = snapshot.messages.single()
        val reader = defaultMessageContentReader()
        // IMAP UIDs only identify a message together with the folder's UIDVALIDITY, so the value
        // from the listing travels with the message id.
        val content = reader.load(server.account(), message.mailboxId, message.id, uidValidity = snapshot.uidValidity)
        assertTrue(content.text.contains("Hallo Vertrag"))
        val pdf = content.attachments.single { it.fileName == "doc.pdf" }
        val bytes = reader.readAttachment(server.account(), message.mailboxId, message.id, pdf, snapshot.uidValidity)
        assertEquals("%PDF-1", bytes.decodeToString())
    }

    @Test
    fun mailWithAttachmentSentAndFoundInSent() = runBlocking {
        val account = server.account()
        // The attachment is declared with size 5, the byte length of the text it encodes, and is
        // appended to an empty MIME body.
        val mime = appendMailAttachment(
            "",
            CalendarEventAttachment("notes.txt", "text/plain", 5, Base64.getEncoder().encodeToString("notes".toByteArray())),
        )
        val draft = MailDraft(accountKey = account.accountKey(), to = "bob@example.test", subject = "Bericht", body = "Anbei", encodedMime = mime)
        val outbox = MailOutbox(platformSecureTextStorage(), defaultMailDraftRepository())
        outbox.enqueue(draft)
        // Sending goes through the outbox: the draft is queued first, then sent by its id.
        assertEquals(OutgoingMailState.SENT, outbox.send(draft.id, account, defaultMessageSender()))
        // Delivery is checked on the server side by reading the recipient's GreenMail inbox
        // directly, not through the app.
        val bob = server.mail.managers.userManager.getUserByEmail("bob@example.test")
        assertEquals(listOf("Bericht"), server.mail.managers.imapHostManager.getInbox(bob).messages.map { it.mimeMessage.subject })
        val sent = defaultMailboxReader().load(account, mailboxId = "Sent").messages.single { it.subject == "Bericht" }
        assertTrue(sent.hasAttachments)
    }

    @Test
    fun queuedReplyKeepsItsReferences() = runBlocking {
        val draft = MailDraft(accountKey = server.account().accountKey(), to = "bob@example.test", subject = "AW: Bericht", body = "Danke", references = "<bericht@example.test>")
        val outbox = MailOutbox(platformSecureTextStorage(), defaultMailDraftRepository())
        outbox.enqueue(draft)
        // The References value must come back unchanged from the queued entry.
        assertEquals(draft.references, outbox.list(draft.accountKey).single { it.draft.id == draft.id }.draft.references)
    }

    @Test
    fun accountSearchFindsMessage() = runBlocking {
        server.deliver("Rechnung 42")
        server.deliver("Einladung")
        val page = defaultMailboxReader().searchAccount(server.account(), "Rechnung")
        // Only the message whose subject contains the query is expected as a hit.
        assertEquals(listOf("Rechnung 42"), page.hits.map { it.message.subject })
    }

    @Test
    fun moveAndDeleteUndone() = runBlocking {
        val account = server.account()
        server.deliver("Umzug")
        val reader = defaultMailboxReader()
        val executor = defaultMessageActionExecutor()
        var snapshot = reader.load(account)
        // Moving to Archive empties the inbox; the returned transferTarget is what undoTransfer
        // needs to bring the message back.
        val moved = executor.transfer(account, "INBOX", snapshot.messages.single().id, "Archive", true, snapshot.uidValidity)
        assertTrue(reader.load(account).messages.isEmpty())
        executor.undoTransfer(account, checkNotNull(moved.transferTarget), "INBOX", snapshot.uidValidity, false)
        snapshot = reader.load(account)
        assertEquals(listOf("Umzug"), snapshot.messages.map { it.subject })
        // Delete is expected to move the message into Trash, so the same undo path brings it back
        // and leaves Trash empty.
        val deleted = executor.execute(account, "INBOX", snapshot.messages.single().id, MailSwipeAction.DELETE, snapshot.uidValidity)
        assertEquals(listOf("Umzug"), reader.load(account, mailboxId = "Trash").messages.map { it.subject })
        executor.undoTransfer(account, checkNotNull(deleted.transferTarget), "INBOX", snapshot.uidValidity, false)
        assertEquals(listOf("Umzug"), reader.load(account).messages.map { it.subject })
        assertTrue(reader.load(account, mailboxId = "Trash").messages.isEmpty())
    }

    @Test
    fun visibleAppHearsNewMailThroughImapIdleOrPolling() = runBlocking {
        run {
            // The visible flag is set before observing and reset in finally, so a failed wait does
            // not leave it set for later tests.
            setMailAppVisible(true)
            try {
                // first() completes on the first reported inbox change; withTimeout fails the test
                // if none arrives within 60_000 ms.
                val heard = launch { withTimeout(60_000) { observeInboxChanges(server.account()).first() } }
                // runBlocking uses a single thread, so the launched observer only starts once this
                // coroutine suspends; the pause gives it time to begin watching before the message
                // is delivered.
                kotlinx.coroutines.delay(1_500)
                server.deliver("Gerade eben")
                heard.join()
            } finally {
                setMailAppVisible(false)
            }
        }
    }
}
