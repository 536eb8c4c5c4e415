package de.teltedex.caldavmail

import jakarta.mail.Flags
import jakarta.mail.internet.MimeMultipart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The reader's and the list's message commands from the app's start on GreenMail, one class a job
 * (set-up in MailWorkspaceFromStart).
 */
class MailMarkUnreadFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun readMessageMarkedUnreadInTheReaderIsUnseenOnTheServer() {
        server.deliver("Termin")
        val ui = withAccount()
        val seen = { serverFolder("INBOX").single { it.subject == "Termin" }.isSet(Flags.Flag.SEEN) }
        ui.click("Termin")
        ui.shows("Hallo Termin")
        ui.await { seen().takeIf { it } }
        // The opened message is read now: the reader offers the way back.
        ui.click(i18n.text("mail.mark_unread"))
        ui.await { (!seen()).takeIf { it } }
        ui.shows(i18n.text("mail.notification_mark_read"))
    }
}

class MailForwardFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun messageForwardedFromTheReaderReachesTheRecipientWithItsAttachment() {
        server.deliver("Vertrag", pdf = true)
        val ui = withAccount()
        ui.click("Vertrag")
        ui.shows("doc.pdf")
        ui.click(i18n.text("mail.forward"))
        ui.type(i18n.text("mail.to"), "carol@example.test")
        ui.click(i18n.text("outbox.send"))

        val sent = ui.await { server.mail.receivedMessages.firstOrNull { it.subject == "Fwd: Vertrag" } }
        assertEquals("carol@example.test", sent.allRecipients.single().toString())
        val parts = (sent.content as MimeMultipart).let { mixed -> (0 until mixed.count).map(mixed::getBodyPart) }
        assertEquals("%PDF-1", parts.single { it.fileName == "doc.pdf" }.inputStream.readBytes().decodeToString())
        // The original is quoted in the text.
        assertTrue(parts.any { it.isMimeType("text/plain") && "Hallo Vertrag" in it.content.toString() })
    }
}
