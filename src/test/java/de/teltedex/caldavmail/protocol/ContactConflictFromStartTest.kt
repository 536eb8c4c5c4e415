package de.teltedex.caldavmail.protocol

import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.AppScreen.click
import de.teltedex.caldavmail.ui.MorgaI18n
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import de.teltedex.caldavmail.domain.CollectionFields
import de.teltedex.caldavmail.domain.CollectionRemote
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.defaultAddressBookRepository

/** K5 from the app's start: a contact changed here and in the cloud at once; the user takes the cloud's version. */
@RunWith(RobolectricTestRunner::class)
class ContactConflictFromStartTest {
    @Test
    fun aContactConflictIsResolvedInTheWorkspace() {
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        val repository = defaultAddressBookRepository()
        runBlocking {
            val book = repository.createMorgaBook("Privat")
            val ada = repository.save(book, null, VCardDocument.create("Ada Lovelace", uid = "ada"), null)
            // The cloud's sync delivers another version of the contact while this one is unsent.
            val remote = CollectionFields.encode("card-v1", book.id, VCardDocument.create("Ada King", uid = "ada").raw)
            repository.store.receive("contact.card", ada.id, CollectionRemote(7, remote, false))
        }
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        val conflict = i18n.text("contacts.sync_conflict")
        val ui = ComposeNodes(startMainActivity())
        click(i18n.text("menu.workspaces"))
        click(i18n.text("nav.contacts"))
        ui.shows("$conflict: Ada Lovelace")
        ui.click(i18n.text("contacts.use_remote"))
        // The list shows the cloud's version once the conflict is gone.
        ui.settle { all -> all.any { "Ada King" in ui.texts(it) } && all.none { node -> ui.texts(node).any { it.startsWith(conflict) } } }
    }
}
