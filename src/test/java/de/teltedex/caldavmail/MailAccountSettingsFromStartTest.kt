/*
 * Drives the account form of Mail settings from a started app, one job per test class: a changed
 * password, a signature, and a linked calendar. openAccountForm walks from the empty inbox through
 * the workspaces menu to the form's server details. scrollToTag scrolls the settings list until a
 * tagged control is composed. Each test then acts through the form and waits until the account
 * store shows the result, and for the signature until the mail server's received message does.
 * withAccount, i18n and server come from the MailWorkspaceFromStart base class.
 */
package de.teltedex.caldavmail

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import de.teltedex.caldavmail.domain.AccountCategory
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.protocol.ComposeNodes
import de.teltedex.caldavmail.ui.AppScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * M1 from the start: the account form of Mail settings (the first commit's account settings page),
 * one class a job (set-up in MailWorkspaceFromStart).
 */
private fun ComposeNodes.openAccountForm(i18n: de.teltedex.caldavmail.ui.MorgaI18n) {
    // The menu is opened only once the inbox's empty-list text shows. The final check on the IMAP
    // host label confirms that the server details section is open.
    shows(i18n.text("mail.no_messages"))
    AppScreen.click(i18n.text("menu.workspaces"))
    AppScreen.click(i18n.text("nav.mail_settings"))
    click(i18n.text("account.mail_server_details"))
    shows(i18n.text("account.imap_host"))
}

/** Scrolls the settings list down until the node tagged [tag] is composed. */
private fun ComposeNodes.scrollToTag(tag: String) {
    // settle repeats the block until it returns true. Each round that finds no tagged node scrolls
    // and returns false, so the next round looks again. If no scrollable list is found, nothing
    // scrolls and the loop keeps returning false.
    settle { all ->
        all.any { it.config.getOrNull(SemanticsProperties.TestTag) == tag } || run {
            // The list is the first node that has both a scroll-by action and a vertical scroll
            // range. It is scrolled by (0f, 300f), which means no horizontal move and 300 pixels
            // down.
            all.firstOrNull { SemanticsActions.ScrollBy in it.config && SemanticsProperties.VerticalScrollAxisRange in it.config }
                ?.let { list -> list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 300f) }
            false
        }
    }
}

class MailPasswordChangeFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun changedPasswordIsTestedAndSavedAndAWrongOneRefused() {
        val ui = withAccount()
        // The provider's password changed: the app's stored one no longer works.
        server.mail.managers.userManager.getUser("alice@example.test").password = "neu-geheim"
        ui.openAccountForm(i18n)

        ui.type(i18n.text("account.password"), "falsch")
        ui.click(i18n.text("account.test_and_save"))
        ui.shows("IMAP ✗")
        // After the refused test the store still holds the old "secret", so a failed IMAP check
        // must leave the stored password unchanged.
        assertEquals("secret", runBlocking { defaultAccountStore().list() }.single().password)

        ui.type(i18n.text("account.password"), "neu-geheim")
        ui.click(i18n.text("account.test_and_save"))
        // await retries until the block gives a non-null value. takeIf turns a password not yet
        // saved into null, so the wait goes on.
        ui.await { runBlocking { defaultAccountStore().list() }.single().password.takeIf { it == "neu-geheim" } }
        // The saved form closes with its section.
        ui.settle { all -> all.none { i18n.text("account.imap_host") in ui.texts(it) } }
    }
}

class MailSignatureSettingsFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun signatureSavedInMailSettingsEndsANewMail() {
        val ui = withAccount()
        ui.openAccountForm(i18n)
        // The save button is tagged, and scrolling until it is composed brings the signature part
        // of the form into view.
        ui.scrollToTag("settings-save-signature")
        // The formatted editor is a web view: its plain-text form takes typing here.
        ui.click(i18n.text("account.signature_edit_plain"))
        val hint = i18n.text("account.signature_hint")
        // The plain-text field appears only after the switch, so the wait is on its hint text.
        AppScreen.waitFor { hint in AppScreen.texts() }
        ui.type(hint, "Beste Grüße\nAlice")
        ui.clickTag("settings-save-signature")
        ui.await { runBlocking { defaultAccountStore().list() }.single().signature.takeIf { it == "Beste Grüße\nAlice" } }

        AppScreen.click(i18n.text("menu.workspaces"))
        AppScreen.click(i18n.text("nav.mail"))
        ui.compose("Gruß")
        ui.click(i18n.text("outbox.send"))
        val sent = ui.await { server.mail.receivedMessages.firstOrNull { it.subject == "Gruß" } }
        // The sent content is compared after turning CRLF line ends into \n, because the signature
        // was typed with \n. The full content is the failure message.
        assertTrue(sent.content.toString(), "Beste Grüße\nAlice" in sent.content.toString().replace("\r\n", "\n"))
    }
}

class MailLinkedCalendarFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun calendarChosenInMailSettingsTakesTheAccountsNewEventsAndInvitations() {
        val projects = CalendarCollection("http://127.0.0.1:9/dav/alice/projekte/", "Projekte")
        // A calendar-only account with empty mail fields and two collections is stored before
        // withAccount. This gives the linked-calendar picker "Privat" and "Projekte" to offer.
        val calendars = AccountDraft(
            emailAddress = "alice@example.test", username = "", password = "", imapHost = "", imapPort = 0,
            smtpHost = "", smtpPort = 0, calendarUrl = "http://127.0.0.1:9/dav/", calendarUsername = "alice",
            calendarPassword = "secret", calendarCollections = listOf(CalendarCollection("http://127.0.0.1:9/dav/alice/privat/", "Privat"), projects),
            category = AccountCategory.CALENDAR_ONLY, accountId = "calendar:alice-dav",
        )
        runBlocking { defaultAccountStore().save(calendars) }
        val ui = withAccount()
        ui.openAccountForm(i18n)
        ui.scrollToTag("settings-linked-calendar")
        ui.clickTag("settings-linked-calendar")
        ui.click("Projekte")
        // The mail account is the stored one outside CALENDAR_ONLY. The wait ends once its default
        // new-event calendar URL is the chosen collection's URL.
        val mail = ui.await {
            runBlocking { defaultAccountStore().list() }.firstOrNull { it.category != AccountCategory.CALENDAR_ONLY }
                ?.takeIf { it.defaultNewEventCalendarUrl == projects.url }
        }
        // One choice sets both defaults: the calendar account's key is recorded as the event
        // account, and the same URL becomes the invitation calendar.
        assertEquals(calendars.accountKey(), mail.defaultNewEventCalendarAccountEmail)
        assertEquals(projects.url, mail.defaultInvitationCalendarUrl)
        // The form names the chosen calendar.
        ui.shows("Projekte")
    }
}
