/*
 * Delivers an HTML mail to GreenMail and reads it through the app's default mailbox and content
 * readers, as the reader screen does. The loaded HTML is passed to the reader's WebView client:
 * the rewritten inline image is served from the loaded content, and the remote image gets an empty
 * response. The PDF attachment is read back by its entry in the content. A second mail whose only
 * part is a PDF is then delivered to the same mailbox and read back the same way.
 */
package de.teltedex.caldavmail.protocol

import android.net.Uri
import android.webkit.WebResourceRequest
import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.defaultMailboxReader
import de.teltedex.caldavmail.domain.defaultMessageContentReader
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.ui.createHtmlWebView
import de.teltedex.caldavmail.ui.containsRemoteImages
import jakarta.activation.DataHandler
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource
import java.util.Properties
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode

/**
 * M5: an HTML mail with an inline image, a remote image and a PDF read through the reader's own
 * code on GreenMail: the inline image is served from the device, the remote one is not, and the
 * attachment's bytes come back.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MailReaderTest {
    /**
     * Four bytes used as the inline image's content; the WebView's response is compared with them
     * byte for byte.
     */
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())

    @Test
    fun htmlMailShowsItsInlineImageBlocksRemoteOnesAndOpensItsAttachment() = runBlocking {
        AndroidKeyStoreStandIn.install()
        // Secure storage is set up after the key store is installed and before any account is
        // used.
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        val mail = TestServers.greenMail()
        try {
            val html = MimeBodyPart().apply {
                // One image refers to the inline part by cid and one to a remote address, so both
                // kinds of image appear in the same HTML.
                setText("<p>Logo <img src=\"cid:logo@x\"> <img src=\"https://tracker.example/p.png\"></p>", "UTF-8", "html")
            }
            val image = MimeBodyPart().apply {
                dataHandler = DataHandler(ByteArrayDataSource(png, "image/png"))
                contentID = "<logo@x>"
                disposition = "inline"
            }
            val pdf = MimeBodyPart().apply {
                dataHandler = DataHandler(ByteArrayDataSource("%PDF-1".toByteArray(), "application/pdf"))
                fileName = "doc.pdf"
                disposition = "attachment"
            }
            // The HTML and its image are wrapped in a related part, and that part sits next to the
            // PDF in a mixed one.
            val body = MimeBodyPart().apply { setContent(MimeMultipart("related", html, image)) }
            val message = MimeMessage(Session.getInstance(Properties())).apply {
                setFrom(InternetAddress("bob@example.test"))
                setRecipients(MimeMessage.RecipientType.TO, "alice@example.test")
                subject = "Logo"
                setContent(MimeMultipart("mixed", body, pdf))
                saveChanges()
            }
            mail.managers.userManager.getUser(TestServers.USER).deliver(message)
            // An account with mail settings only and an empty calendarUrl, used for each call
            // below.
            val account = AccountDraft(
                emailAddress = "alice@example.test",
                username = TestServers.USER,
                password = TestServers.PASSWORD,
                imapHost = "127.0.0.1",
                imapPort = mail.imaps.port,
                smtpHost = "127.0.0.1",
                smtpPort = mail.smtps.port,
                calendarUrl = "",
            )
            val snapshot = defaultMailboxReader().load(account)
            val summary = snapshot.messages.single()
            val reader = defaultMessageContentReader()
            // Loaded with the snapshot's UID validity; the HTML must still report a remote image.
            val content = reader.load(account, summary.mailboxId, summary.id, uidValidity = snapshot.uidValidity)
            assertTrue(containsRemoteImages(content.html))

            // The reader's WebView gets the inline image from the device and nothing from the tracker.
            val view = createHtmlWebView(RuntimeEnvironment.getApplication())
            // Builds a minimal GET request that is not for the main frame; checkNotNull fails if
            // the client returns no response, which would leave the WebView to fetch the URL
            // itself.
            fun request(url: String) = checkNotNull(view.webViewClient.shouldInterceptRequest(view, object : WebResourceRequest {
                override fun getUrl(): Uri = Uri.parse(url)
                override fun isForMainFrame() = false
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }))
            // Takes the first rewritten inline address in the HTML, whose key is in hex, and
            // requests it through the client.
            val inline = request(checkNotNull(Regex("https://mail\\.invalid/_morga_image/[0-9a-f]+").find(content.html)).value)
            assertEquals("image/png", inline.mimeType)
            assertArrayEquals(png, inline.data.readBytes())
            // The remote image gets a response whose body is empty, so nothing is fetched from its
            // server.
            assertEquals(0, request("https://tracker.example/p.png").data.readBytes().size)

            val attachment = content.attachments.single { !it.inline }
            assertEquals("doc.pdf", attachment.fileName)
            // The attachment is read by its entry from the loaded content and the snapshot's UID
            // validity.
            val bytes = reader.readAttachment(account, summary.mailboxId, summary.id, attachment, snapshot.uidValidity)
            assertEquals("%PDF-1", bytes.decodeToString())

            // A PDF that is the mail's only part opens as well.
            mail.managers.userManager.getUser(TestServers.USER).deliver(MimeMessage(Session.getInstance(Properties())).apply {
                setFrom(InternetAddress("bob@example.test"))
                setRecipients(MimeMessage.RecipientType.TO, "alice@example.test")
                subject = "Nur PDF"
                dataHandler = DataHandler(ByteArrayDataSource("%PDF-2".toByteArray(), "application/pdf"))
                fileName = "solo.pdf"
                disposition = "attachment"
                saveChanges()
            })
            // The mailbox is loaded again to get this mail, picked by subject because the inbox
            // now holds two.
            val next = defaultMailboxReader().load(account)
            val solo = next.messages.single { it.subject == "Nur PDF" }
            // single requires the lone PDF to be listed as exactly one attachment.
            val only = reader.load(account, solo.mailboxId, solo.id, uidValidity = next.uidValidity).attachments.single()
            assertEquals("%PDF-2", reader.readAttachment(account, solo.mailboxId, solo.id, only, next.uidValidity).decodeToString())
        } finally {
            // The server is stopped even when an assertion fails.
            mail.stop()
        }
    }
}
