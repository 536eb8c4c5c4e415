package de.teltedex.caldavmail.domain

import androidkeystore.AndroidKeyStoreStandIn
import androidx.work.Configuration
import androidx.work.WorkManager
import android.content.Intent
import de.teltedex.caldavmail.MainActivity
import de.teltedex.caldavmail.protocol.ComposeNodes
import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.ui.MorgaI18n
import kotlinx.coroutines.runBlocking
import morga.cloud.MorgaCloudStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executors

/** N3: notes sync through the cloud stand-in from the notes workspace once the cloud sends the abo plan; the free plan is refused. */
@RunWith(RobolectricTestRunner::class)
class NotesCloudSyncTest {
    private val server = MorgaCloudStandIn()

    @After
    fun stop() = server.close()

    @Test
    fun notesSyncWithTheAboPlanTheCloudSendsAndNotWithFree() = runBlocking {
        System.setProperty("morga.cloudApiUrl", server.baseUrl())
        val context = RuntimeEnvironment.getApplication()
        WorkManager.initialize(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(context)
        server.addAccount("ana@example.org", "secret-1")
        val cloud = defaultMorgaCloudController()
        val session = cloud.login("ana@example.org", "secret-1")
        val repository = defaultNotesRepository(session.userId)
        val section = repository.createNotebook("Projekte", "Bereich")
        repository.save(NoteDocument(id = "p1", type = NOTE_PAGE_TYPE, parent = section.id, title = "Einkauf"))
        val log = MorgaCloudClient(server.baseUrl())

        // Free: refused before anything reaches the cloud.
        assertTrue(runCatching { cloud.synchronizeNotes(repository) }.exceptionOrNull() is IllegalStateException)
        assertTrue(log.getSyncRecords(session.accessToken, 0, 500).records.isEmpty())

        // The test's own call sets the plan; the app learns it from the cloud.
        server.setPlan("ana@example.org", "abo")
        assertEquals("abo", cloud.refreshAccountMembership()?.plan)
        cloud.initializeVault(session, "secret-1")
        // The app started on the notes workspace offers the sync now.
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(workspaceOpenAction(AppSection.TASKS))).setup().get()
        ComposeNodes(activity).click(MorgaI18n(defaultLanguageStore().load()).text("notes.sync"))
        ComposeNodes(activity).settle { log.getSyncRecords(session.accessToken, 0, 500).records.map { it.type }.toSet() == NOTE_TYPES }

        // A second device of the same account finds the notebook and the page.
        val storage = platformSecureTextStorage()
        val other = NotesRepository(session.userId, NotesImageStore(EncryptedCollectionStore(storage, "notes-v1-other"), storage))
        cloud.synchronizeNotes(other)
        val documents = other.documents()
        assertEquals("Einkauf", documents.first { it.id == "p1" }.title)
        assertEquals("Projekte", documents.first { it.id == section.parent }.title)
    }
}
