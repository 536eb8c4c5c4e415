package de.teltedex.caldavmail.protocol

import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.MorgaI18n
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import java.time.LocalDate

/** K9 from the app's start: a contact's birthday shows on today's date once the contact-date calendar is switched on. */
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
            val birthday = "1990%02d%02d".format(today.monthValue, today.dayOfMonth)
            repository.save(book, null, VCardDocument("BEGIN:VCARD\r\nVERSION:4.0\r\nUID:ada\r\nFN:Ada Lovelace\r\nBDAY:$birthday\r\nEND:VCARD\r\n"), null)
            defaultPreferencesStore().saveUiValue("calendar-contact-date-books", book.id)
        }
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        startMainActivity()
        click(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        click(i18n.text("settings.tab.calendar"))
        click(i18n.text("settings.calendar_show"))
        settle { true.takeIf { "Familie" in texts() } }
        click(i18n.text("common.close"))
        click(i18n.text("menu.workspaces"))
        click(i18n.text("nav.calendar"))
        val birthday = i18n.text("calendar.contact_birthday", mapOf("name" to "Ada Lovelace"))
        settle { true.takeIf { birthday in texts().map { it.substringAfter("  ") } } }
    }
}
