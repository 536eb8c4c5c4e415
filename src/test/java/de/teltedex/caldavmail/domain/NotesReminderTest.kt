package de.teltedex.caldavmail.domain

import androidkeystore.AndroidKeyStoreStandIn
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.work.Configuration
import de.teltedex.caldavmail.ui.CalDavMailApp
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

/** N2: a due page reminder is notified, its tap opens the page in the app, and "off" turns it off. */
@RunWith(RobolectricTestRunner::class)
class NotesReminderTest {
    @Test
    fun dueReminderNotifiesOpensThePageAndTurnsOff() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        WorkManager.initialize(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(context)
        // Note reminders need Plus; the test's own call sets the plan.
        defaultMorgaCloudSessionStore().save(
            MorgaCloudSession("u1", "a@b.example", "A", "d1", "t", "r", Long.MAX_VALUE, Long.MAX_VALUE, accountPlan = "plus"),
        )
        val repository = defaultNotesRepository()
        val section = repository.createNotebook("Buch", "Bereich")
        val due = System.currentTimeMillis() - 60_000
        repository.save(NoteDocument(id = "p1", type = NOTE_PAGE_TYPE, parent = section.id, title = "Zahnarzt", reminder = due))

        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        scheduleNotesReminders("local")
        val posted = waitFor { notifications.allNotifications.firstOrNull() }
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(NotePageTarget("local", "p1"), notePageFromReminderIntent(tap))
        // The tap opens the page in the app: MainActivity makes the intent the root's open request.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { CalDavMailApp(WorkspaceOpenRequest(AppSection.TASKS, 1, notePageFromReminderIntent(tap)), null, {}) }
        waitFor { texts(activity.window.decorView).firstOrNull { it == "Buch › Bereich › Zahnarzt" } }

        // Snooze opens the duration picker; off goes to the receiver.
        assertEquals(NotesSnoozeActivity::class.java.name, shadowOf(posted.actions[1].actionIntent).savedIntent.component?.className)
        val off = shadowOf(posted.actions[0].actionIntent).savedIntent
        NotesReminderActionReceiver().onReceive(context, off)
        waitFor { repository.documents().first { it.id == "p1" }.takeIf { it.reminder == 0L } }
        assertTrue(notifications.allNotifications.isEmpty())
    }

    private fun texts(view: View): List<String> = when (view) {
        is ViewRootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    private suspend fun <T : Any> waitFor(read: suspend () -> T?): T {
        repeat(200) {
            read()?.let { return it }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        error("timed out")
    }
}
