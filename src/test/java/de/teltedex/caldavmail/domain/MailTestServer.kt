/*
 * Starts GreenMail with IMAPS and SMTPS on dynamic ports, creates one user whose login is the
 * address plus four extra folders, and hands tests an AccountDraft pointing at those ports. Before
 * the server starts, the companion generates a self-signed key pair once per JVM. It then points
 * both GreenMail's keystore properties and the JVM's default trust store at that one file, so
 * ordinary TLS clients trust the server's certificate. Messages reach the mailbox through
 * GreenMail's user manager, not over SMTP.
 */
package de.teltedex.caldavmail.domain

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import com.icegreen.greenmail.util.ServerSetupTest
import jakarta.activation.DataHandler
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource
import java.io.File
import java.nio.file.Files
import java.util.Properties

/**
 * GreenMail (IMAPS/SMTPS) on 127.0.0.1 for the mail tests, with alice@example.test (her address is
 * her login, as the app's first-start form assumes) and her
 * Drafts/Sent/Trash/Archive folders. Its self-signed certificate is trusted through the JVM's
 * trust store only, so the app's own TLS settings (MailTlsIdentity) stay as they are.
 */
class MailTestServer : AutoCloseable {
    val mail: GreenMail

    init {
        // Runs before GreenMail is built, so the keystore properties are already set when its TLS
        // servers start.
        trustTestCertificate()
        // Dynamic ports avoid clashes between runs; account() reads the bound ports back after
        // start.
        mail = GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTPS_IMAPS))
        mail.start()
        val user = mail.setUser("alice@example.test", "alice@example.test", "secret")
        listOf("Drafts", "Sent", "Trash", "Archive").forEach {
            mail.managers.imapHostManager.createMailbox(user, it)
        }
    }

    /** The account a user would type in by hand. */
    fun account(password: String = "secret") = AccountDraft(
        emailAddress = "alice@example.test",
        username = "alice@example.test",
        password = password,
        imapHost = "127.0.0.1",
        imapPort = mail.imaps.port,
        smtpHost = "127.0.0.1",
        smtpPort = mail.smtps.port,
        calendarUrl = "",
    )

    /** Puts bob's iTIP reply accepting alice's invitation [uid] ("Planung") into her INBOX. */
    fun deliverAcceptedReply(uid: String) {
        val reply = MimeMessage(Session.getInstance(Properties()))
        reply.setFrom(InternetAddress("bob@example.test"))
        reply.setRecipients(MimeMessage.RecipientType.TO, "alice@example.test")
        reply.subject = "Angenommen: Planung"
        // iCalendar lines end in CRLF, and METHOD:REPLY matches the method parameter of the
        // content type.
        reply.setContent(
            "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nMETHOD:REPLY\r\nBEGIN:VEVENT\r\n" +
                "UID:$uid\r\nDTSTAMP:20260101T080000Z\r\nSEQUENCE:0\r\n" +
                "ORGANIZER:mailto:alice@example.test\r\nATTENDEE;PARTSTAT=ACCEPTED:mailto:bob@example.test\r\n" +
                "SUMMARY:Planung\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n",
            "text/calendar; method=REPLY; charset=UTF-8",
        )
        // saveChanges fills in the derived MIME headers before the message is handed to the
        // mailbox.
        reply.saveChanges()
        mail.managers.userManager.getUser("alice@example.test").deliver(reply)
    }

    /** Puts a message from bob into alice's INBOX, with a PDF attachment if asked. */
    fun deliver(subject: String, pdf: Boolean = false) {
        val message = MimeMessage(Session.getInstance(Properties()))
        message.setFrom(InternetAddress("bob@example.test"))
        message.setRecipients(MimeMessage.RecipientType.TO, "alice@example.test")
        message.subject = subject
        if (pdf) {
            val text = MimeBodyPart().apply { setText("Hallo $subject", "UTF-8") }
            val file = MimeBodyPart().apply {
                dataHandler = DataHandler(ByteArrayDataSource("%PDF-1".toByteArray(), "application/pdf"))
                fileName = "doc.pdf"
                disposition = "attachment"
            }
            message.setContent(MimeMultipart("mixed", text, file))
        } else {
            message.setText("Hallo $subject", "UTF-8")
        }
        message.saveChanges()
        mail.managers.userManager.getUser("alice@example.test").deliver(message)
    }

    override fun close() = mail.stop()

    private companion object {
        // Set once the certificate exists, so later servers in the same JVM reuse it instead of
        // running keytool again.
        var trusted = false

        fun trustTestCertificate() {
            if (trusted) return
            val dir = Files.createTempDirectory("morga-mail-tls").toFile()
            val store = File(dir, "server.p12")
            // Runs the JDK keytool, which must be on the PATH. The SAN entry is needed because TLS
            // hostname checks match an IP address against subject alternative names, not the
            // common name. The key pair is valid for two days.
            val keytool = ProcessBuilder(
                "keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.path, "-storepass", "changeit", "-keypass", "changeit",
            ).redirectErrorStream(true).start()
            // A non-zero exit fails with keytool's output, stderr merged in, as the message.
            check(keytool.waitFor() == 0) { keytool.inputStream.bufferedReader().readText() }
            // The JVM reads these when it builds its default SSL context, so they must be set
            // before the first TLS connection in the process.
            System.setProperty("javax.net.ssl.trustStore", store.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("greenmail.tls.keystore.file", store.path)
            System.setProperty("greenmail.tls.keystore.password", "changeit")
            trusted = true
        }
    }
}
