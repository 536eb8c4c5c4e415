/*
 * Checks that a contact's birthday shows in the calendar on today's date. A vCard whose BDAY
 * carries today's month and day is saved into a local book before the activity starts. The test
 * then turns on the contact-date calendar in settings, ticks that book's checkbox, closes settings
 * and opens the calendar. It waits for the localized birthday entry there. Because the date comes
 * from LocalDate.now(), the test holds on whatever day it runs.
 */
package de.teltedex.caldavmail.protocol

import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.nodes
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

/** K9 from the app's start: a contact's birthday shows on today's date once the contact-date calendar is shown and its book chosen. */
@RunWith(RobolectricTestRunner::class)
class ContactDatesFromStartTest {
    @Test
    fun contactBirthdaysShowAsACalendar() {
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        val today = LocalDate.now()
        runBlocking {
            val repository = defaultAddressBookRepository()
            val book = repository.createMorgaBook("Familie")
            // Basic yyyyMMdd form with a fixed year: on 7 March this gives 19900307, with %02d
            // padding month and day to two digits.
            val birthday = "1990%02d%02d".format(today.monthValue, today.dayOfMonth)
            // Built from raw text rather than VCardDocument.create so that the BDAY line is part
            // of the card.
            repository.save(book, null, VCardDocument("BEGIN:VCARD\r\nVERSION:4.0\r\nUID:ada\r\nFN:Ada Lovelace\r\nBDAY:$birthday\r\nEND:VCARD\r\n"), null)
        }
        startMainActivity()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        click(i18n.text("settings.tab.calendar"))
        clickDescribed(i18n.text("settings.calendar_show"))
        // The book's checkbox comes just before its name.
        settle {
            val all = nodes()
            // The index of the first node whose text is exactly the book's name, or -1 while it is
            // not shown yet.
            val name = all.indexOfFirst { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Familie" } }
            // coerceAtLeast(0) turns a missing name into take(0), whose lastOrNull is null, so
            // settle keeps waiting. Otherwise the last toggleable node before the name is taken.
            all.take(name.coerceAtLeast(0)).lastOrNull { SemanticsProperties.ToggleableState in it.config }
        }.config[SemanticsActions.OnClick].action!!()
        clickDescribed(i18n.text("common.close"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("nav.calendar"))
        // The expected label is the localized template with the contact's name filled in.
        val birthday = i18n.text("calendar.contact_birthday", mapOf("name" to "Ada Lovelace"))
        // The entry's text ends with two spaces and that label, so endsWith matches it whatever
        // comes before.
        settle { true.takeIf { texts().any { it.endsWith("  $birthday") } } }
    }
}
