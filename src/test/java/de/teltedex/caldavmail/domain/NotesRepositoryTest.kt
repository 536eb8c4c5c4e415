package de.teltedex.caldavmail.domain

import androidkeystore.AndroidKeyStoreStandIn
import androidx.work.Configuration
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executors

/** N1: notebooks and pages survive reopening the store, with names, text, an image and order. */
@RunWith(RobolectricTestRunner::class)
class NotesRepositoryTest {
    private val png = "data:image/png;base64," +
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="

    @Test
    fun notebookPagesRenameTextImageAndOrderAreFoundAfterReopening() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // Saving a page reschedules its reminders through WorkManager.
        WorkManager.initialize(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(context)
        val storage = platformSecureTextStorage()
        fun open() = NotesRepository("local", NotesImageStore(EncryptedCollectionStore(storage, "notes-v1-local"), storage))
        val repository = open()
        val section = repository.createNotebook("Projekte", "Bereich")
        val first = NoteDocument(id = "p1", type = NOTE_PAGE_TYPE, parent = section.id, title = "Erste")
        repository.save(first)
        repository.save(first.copy(id = "p2", title = "Zweite"))
        repository.rename("p1", "Einkauf")
        val typed = repository.documents().first { it.id == "p1" }.withText("Milch\nBild")
        val image = typed.elements[1].copy(
            richText = """{"ops":[{"insert":"Bild"},{"insert":{"image":"$png"}},{"insert":"\n"}]}""",
        )
        repository.save(typed.copy(elements = listOf(typed.elements[0], image)))
        val shown = orderedNoteChildren(repository.documents(), repository.documents().first { it.id == section.id }, NOTE_PAGE_TYPE)
        repository.reorderChildren(section.id, "p2", "p1", shown.map(NoteDocument::id))

        val reopened = open()
        val documents = reopened.documents()
        val page = documents.first { it.id == "p1" }
        assertEquals("Projekte", documents.first { it.id == section.parent }.title)
        assertEquals(listOf("p2", "p1"), orderedNoteChildren(documents, documents.first { it.id == section.id }, NOTE_PAGE_TYPE).map(NoteDocument::id))
        assertEquals("Einkauf", page.title)
        assertEquals(listOf("Milch", "Bild"), page.elements.map(NoteElement::text))
        assertEquals(listOf(png), NotesImages.sources(page))
        // The index keeps a reference in place of the image data.
        assertTrue(reopened.records().isNotEmpty())
        assertTrue((reopened.store as NotesImageStore).indexSnapshot().records.first { it.id == "p1" }.payload.contains("morga-note-image:png:"))
    }
}
