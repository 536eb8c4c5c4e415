package de.teltedex.caldavmail

import androidkeystore.AndroidKeyStoreStandIn
import androidx.work.Configuration
import androidx.work.WorkManager
import de.teltedex.caldavmail.domain.CollectionFields
import de.teltedex.caldavmail.domain.CollectionRemote
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.ui.AppScreen.click
import de.teltedex.caldavmail.ui.AppScreen.texts
import de.teltedex.caldavmail.ui.AppScreen.waitFor
import de.teltedex.caldavmail.ui.MorgaI18n
import java.time.LocalDate
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Contacts jobs K1, K4, K5 and K9 from the app's start (MainActivity). */
@RunWith(RobolectricTestRunner::class)
class ContactsFromStartTest {
    private val i18n by lazy { runBlocking { MorgaI18n(defaultLanguageStore().load()) } }

    @Before
    fun start() {
        // Once per process: a second test of the class finds it initialized.
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()) }
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
    }

    private fun open(section: String) {
        click(i18n.text("menu.workspaces"))
        click(i18n.text(section))
    }

    /** K9: a contact's birthday shows on today's date once the contact-date calendar is switched on. */
    @Test
    fun contactBirthdaysShowAsACalendar() {
        val today = LocalDate.now()
        runBlocking {
            val repository = defaultAddressBookRepository()
            val book = repository.createMorgaBook("Familie")
            val birthday = "1990%02d%02d".format(today.monthValue, today.dayOfMonth)
            repository.save(book, null, VCardDocument("BEGIN:VCARD\r\nVERSION:4.0\r\nUID:ada\r\nFN:Ada Lovelace\r\nBDAY:$birthday\r\nEND:VCARD\r\n"), null)
            defaultPreferencesStore().saveUiValue("calendar-contact-date-books", book.id)
        }
        startMainActivity()
        open("menu.settings")
        click(i18n.text("settings.tab.calendar"))
        click(i18n.text("settings.calendar_show"))
        waitFor { "Familie" in texts() }
        open("nav.calendar")
        waitFor { i18n.text("calendar.contact_birthday", mapOf("name" to "Ada Lovelace")) in texts().map { it.substringAfter("  ") } }
    }

    /** K5: a contact changed here and in the cloud at once; the user takes the cloud's version. */
    @Test
    fun aContactConflictIsResolvedInTheWorkspace() {
        val repository = defaultAddressBookRepository()
        runBlocking {
            val book = repository.createMorgaBook("Privat")
            val ada = repository.save(book, null, VCardDocument.create("Ada Lovelace", uid = "ada"), null)
            // The cloud's sync delivers another version of the contact while this one is unsent.
            val remote = CollectionFields.encode("card-v1", book.id, VCardDocument.create("Ada King", uid = "ada").raw)
            repository.store.receive("contact.card", ada.id, CollectionRemote(7, remote, false))
        }
        startMainActivity()
        open("nav.contacts")
        waitFor { "${i18n.text("contacts.sync_conflict")}: Ada Lovelace" in texts() }
        click(i18n.text("contacts.use_remote"))
        // The list shows the cloud's version once the conflict is gone.
        waitFor { "Ada King" in texts() && texts().none { it.startsWith(i18n.text("contacts.sync_conflict")) } }
    }
}
