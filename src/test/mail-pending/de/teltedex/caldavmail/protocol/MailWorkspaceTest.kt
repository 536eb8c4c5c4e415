package de.teltedex.caldavmail.protocol

import androidkeystore.AndroidKeyStoreStandIn
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.utils.SynchronousExecutor
import de.teltedex.caldavmail.MainActivity
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.ui.MorgaI18n
import jakarta.activation.DataHandler
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource
import java.util.Properties
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode

/**
 * M1 and M5 from the start: an account typed in on the mail section, then an HTML mail opened in
 * the reader. Waits for MailWorkspace (its background sync worker needs the calendar mail monitor)
 * and for CalDavMailApp to show it for MAIL; in a scratch build with both, the account is saved
 * and the workspace bar shows, but its list stays unmeasured (size 0) under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MailWorkspaceTest {
    @Test
    fun accountTypedInThenHtmlMailWithAttachmentOpened() {
        val app = RuntimeEnvironment.getApplication()
        AndroidKeyStoreStandIn.install()
        WorkManager.initialize(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val mail = TestServers.greenMail()
        try {
            val user = mail.setUser("bob@example.test", "bob@example.test", "secret")
            val html = MimeBodyPart().apply { setText("<p>Hallo <b>Bob</b></p>", "UTF-8", "html") }
            val pdf = MimeBodyPart().apply {
                dataHandler = DataHandler(ByteArrayDataSource("%PDF-1".toByteArray(), "application/pdf"))
                fileName = "doc.pdf"
                disposition = "attachment"
            }
            user.deliver(MimeMessage(Session.getInstance(Properties())).apply {
                setFrom(InternetAddress("alice@example.test"))
                setRecipients(MimeMessage.RecipientType.TO, "bob@example.test")
                subject = "Vertrag"
                setContent(MimeMultipart("mixed", html, pdf))
                saveChanges()
            })
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val text = MorgaI18n(runBlocking { defaultLanguageStore().load() })::text
            val ui = ComposeNodes(activity)
            ui.type(text("account.email", emptyMap()), "bob@example.test")
            ui.type(text("account.password", emptyMap()), "secret")
            ui.type(text("account.imap_host", emptyMap()), "127.0.0.1")
            ui.type(text("account.imap_port", emptyMap()), mail.imaps.port.toString())
            ui.type(text("account.smtp_host", emptyMap()), "127.0.0.1")
            ui.type(text("account.smtp_port", emptyMap()), mail.smtps.port.toString())
            ui.click(text("account.test_and_save", emptyMap()))
            ui.click("Vertrag")
            ui.settle { all -> all.any { it.config.getOrNull(SemanticsProperties.TestTag) == "mail-html" } }
            ui.shows("doc.pdf")
        } finally {
            mail.stop()
        }
    }
}
