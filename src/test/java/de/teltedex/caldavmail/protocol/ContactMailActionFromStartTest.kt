/*
 * Starts the app with a mail account taken from MailTestServer and a local book holding one
 * contact with an email address. The test opens that contact from the contacts screen and presses
 * the reader's mail action. It passes once the composer's field tagged compose-to holds exactly
 * the contact's address. The account and the contact are saved before startMainActivity, so both
 * exist when the app starts.
 */
package de.teltedex.caldavmail.protocol

import androidkeystore.AndroidKeyStoreStandIn
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import de.teltedex.caldavmail.domain.MailTestServer
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.nodes
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode

/** K3 from the app's start: the contact reader's mail action opens the mail composer addressed to the contact. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ContactMailActionFromStartTest {
    @Test
    fun theReadersMailActionOpensTheComposer(): Unit = MailTestServer().use { server ->
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        runBlocking {
            // Saved in the same runBlocking as the book, before any screen exists.
            defaultAccountStore().save(server.account())
            val repository = defaultAddressBookRepository()
            val book = repository.createMorgaBook("Privat")
            repository.save(book, null, VCardDocument.create("Ada Lovelace", "ada@example.org"), null)
        }
        startMainActivity()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("nav.contacts"))
        // Waits until the contact's row text is on screen before clicking it.
        AppScreen.waitFor { "Ada Lovelace" in texts() }
        click("Ada Lovelace")
        // The mail action is found by its content description, not by a visible text.
        clickDescribed(i18n.text("mail.address_compose"))
        // The block yields null until the tagged field's editable text equals the address, so
        // settle waits for the composer to be filled in.
        settle {
            nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == "compose-to" }
                ?.config?.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it == "ada@example.org" }
        }
        // Gives the use block the Unit result that the declared return type asks for.
        Unit
    }
}
