/*
 * Seeds a local book with one card carrying a structured N name and opens the app from its start.
 * It then switches the name-order setting in the contacts settings tab from the shown option to
 * the family-first one, and waits for the contact list to render the card that way. All steps go
 * through the real main activity and window nodes, so each click acts on the screen the previous
 * one opened.
 */
package de.teltedex.caldavmail.protocol

import androidkeystore.AndroidKeyStoreStandIn
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import de.teltedex.caldavmail.domain.VCardDocument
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

/** K9 from the app's start: with "family, given" chosen in the contacts settings, the contact list shows "Lovelace, Ada". */
@RunWith(RobolectricTestRunner::class)
class ContactNameDisplayFromStartTest {
    @Test
    fun theChosenNameOrderShowsInTheContactList() {
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        runBlocking {
            val repository = defaultAddressBookRepository()
            val book = repository.createMorgaBook("Familie")
            // The card carries both FN and N. The N fields Lovelace;Ada are the family and given
            // parts from which the expected "Lovelace, Ada" is built.
            repository.save(book, null, VCardDocument("BEGIN:VCARD\r\nVERSION:4.0\r\nUID:ada\r\nFN:Ada Lovelace\r\nN:Lovelace;Ada;;;\r\nEND:VCARD\r\n"), null)
        }
        startMainActivity()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        click(i18n.text("settings.tab.contacts"))
        // The name setting sits below the book settings: the tab's list scrolls down to it.
        val order = i18n.text("contacts.given_family")
        AppScreen.waitFor { nodes().any { SemanticsProperties.VerticalScrollAxisRange in it.config } }
        val list = nodes().first { SemanticsProperties.VerticalScrollAxisRange in it.config && SemanticsActions.ScrollBy in it.config }
        // Scrolls the list in 600-pixel steps until the option's text appears. ScrollBy's action
        // returns false once the list can move no further, and that also ends the wait, so an
        // option that never appears makes the click below fail instead of looping.
        AppScreen.waitFor { order in texts() || !list.config[SemanticsActions.ScrollBy].action!!(0f, 600f) }
        click(order)
        click(i18n.text("contacts.family_given"))
        // The old option's label leaves the screen once the new order is applied, so the test only
        // moves on to the contact list after the change has taken effect.
        settle { true.takeIf { order !in texts() } }
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("nav.contacts"))
        AppScreen.waitFor { "Lovelace, Ada" in texts() }
    }
}
