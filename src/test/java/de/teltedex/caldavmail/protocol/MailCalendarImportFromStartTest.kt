/*
 * Starts the app against a GreenMail mail server and a radicale calendar, opens a mail whose
 * attachment is an .ics file, and imports it from the reader. The mail is built with Jakarta Mail
 * and put straight into the user's mailbox. The account saved beforehand names the test calendar
 * as its only collection. The server is then read back by the event's UID through
 * CalDavEventReader, using the same credentials.
 */
package de.teltedex.caldavmail.protocol

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.MorgaI18n
import jakarta.activation.DataHandler
import jakarta.mail.Part
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource
import androidkeystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import java.util.Properties

/**
 * From the start on GreenMail and radicale: a mail carrying a published event as its .ics
 * attachment, opened in the reader, is added to the account's radicale calendar with the
 * reader's import, and the event is then on the server.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MailCalendarImportFromStartTest {
    @Test
    fun calendarFileImportedFromTheReader() {
        // The mail server starts outside try so that finally stops it even if setup fails; the
        // radicale server is closed by use.
        val mail = TestServers.greenMail()
        try {
            TestServers.Radicale("cal", "VCALENDAR").use { dav ->
                val url = dav.url("cal")
                AndroidKeyStoreStandIn.install()
                // Secure storage is set up after the key store is installed and before the account
                // store saves the password.
                initializeSecureStorage(RuntimeEnvironment.getApplication())
                // Used only to read the calendar back; it carries the same hosts, ports and
                // credentials as the saved account.
                val settings = ConnectionSettings("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1",
                    mail.imaps.port, "127.0.0.1", mail.smtps.port, url, TestServers.USER, TestServers.PASSWORD)
                runBlocking {
                    // calendarUrl and the single collection both point at the test calendar, so it
                    // is the only target the import can choose.
                    defaultAccountStore().save(AccountDraft("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1",
                        mail.imaps.port, "127.0.0.1", mail.smtps.port, calendarUrl = url, calendarCollections = listOf(CalendarCollection(url, "Kalender"))))
                }
                val message = MimeMessage(Session.getInstance(Properties()))
                message.setFrom(InternetAddress("bob@example.test"))
                message.setRecipients(MimeMessage.RecipientType.TO, "alice@example.test")
                message.subject = "Sommerfest"
                val text = MimeBodyPart().apply { setText("Der Termin im Anhang.", "UTF-8") }
                val file = MimeBodyPart().apply {
                    // A PUBLISH calendar with one event whose UID is looked up at the end; the
                    // CRLF line endings follow the iCalendar format.
                    dataHandler = DataHandler(ByteArrayDataSource(
                        "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nMETHOD:PUBLISH\r\nBEGIN:VEVENT\r\n" +
                            "UID:fest-1@example.test\r\nDTSTAMP:20270101T080000Z\r\nDTSTART:20270610T150000Z\r\n" +
                            "DTEND:20270610T200000Z\r\nSUMMARY:Sommerfest\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n",
                        "text/calendar; charset=UTF-8"))
                    fileName = "sommerfest.ics"
                    // The attachment disposition together with the file name is what makes the
                    // reader list the part by name.
                    disposition = Part.ATTACHMENT
                }
                message.setContent(MimeMultipart(text, file))
                // saveChanges writes the MIME headers for the multipart before the message is
                // delivered.
                message.saveChanges()
                // Delivered into the user's mailbox directly, with no SMTP involved.
                mail.managers.userManager.getUser(TestServers.USER).deliver(message)
                // Texts come from the same language store as the app's, so the button label
                // matches what is on screen.
                val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })

                val ui = ComposeNodes(startMainActivity())
                ui.click("Sommerfest")
                // Waits until the attachment's name is on screen before the import button is
                // pressed.
                ui.shows("sommerfest.ics")
                ui.click(i18n.text("invitation.import_calendar"))
                // The import runs in the background, so settle polls the server until the UID is
                // found.
                ui.settle { CalDavEventReader().findByUid(settings, url, "fest-1@example.test").isNotEmpty() }
                // single also proves the import created exactly one event with that UID, titled
                // from its SUMMARY.
                assertEquals("Sommerfest", CalDavEventReader().findByUid(settings, url, "fest-1@example.test").single().title)
            }
        } finally {
            mail.stop()
        }
    }
}
