/*
 * Tests the first run of the app on a local mail server. One message is delivered first. The
 * account form's fields are then found by their translated labels and filled with the server's
 * IMAPS and SMTPS ports. The test passes once the delivered subject appears after Test and save.
 */
package de.teltedex.caldavmail

import de.teltedex.caldavmail.domain.MailTestServer
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.protocol.ComposeNodes
import de.teltedex.caldavmail.ui.MorgaI18n
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** M1 and M4 from the start: the first mail account typed in on the mail section opens its inbox. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MailFromStartTest {
    @Test
    fun accountTypedInOnTheMailSectionShowsItsInbox() {
        // use closes the server when the block ends, also when an assertion inside it fails.
        MailTestServer().use { server ->
            server.deliver("Willkommen")
            val ui = ComposeNodes(startMainActivity())
            // Labels are looked up in the language the store loads, so the fields are found
            // whichever language the app starts in.
            val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
            ui.type(i18n.text("account.email"), "alice@example.test")
            ui.type(i18n.text("account.password"), "secret")
            ui.type(i18n.text("account.imap_host"), "127.0.0.1")
            ui.type(i18n.text("account.imap_port"), server.mail.imaps.port.toString())
            ui.type(i18n.text("account.smtp_host"), "127.0.0.1")
            ui.type(i18n.text("account.smtp_port"), server.mail.smtps.port.toString())
            ui.click(i18n.text("account.test_and_save"))
            ui.shows("Willkommen")
        }
    }
}
