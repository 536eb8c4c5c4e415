package de.teltedex.caldavmail

import jakarta.mail.Flags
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
