/*
 * Follows one overdue note-page reminder through its notification, its tap, the notes widget,
 * snoozing and switching off, all under Robolectric. The test saves a plus-plan session directly,
 * creates a page whose reminder lies a minute in the past and calls scheduleNotesReminders. It
 * then works with the posted notification's content intent and its two actions: the second opens
 * the snooze picker, and the first goes to NotesReminderActionReceiver. WorkManager runs on its
 * own executor and the UI renders asynchronously, so every check goes through waitFor, which polls
 * until a value appears.
 */
package de.teltedex.caldavmail.domain

import androidkeystore.AndroidKeyStoreStandIn
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.SemanticsActions
import androidx.work.Configuration
import androidx.work.WorkInfo
import de.teltedex.caldavmail.R
import de.teltedex.caldavmail.MainActivity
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

/** N2: a due page reminder is notified and listed by the notes widget; its tap opens the page in the app, snooze posts it again later, "off" turns it off. */
@RunWith(RobolectricTestRunner::class)
class NotesReminderTest {
    @Test
    fun dueReminderNotifiesOpensThePageAndTurnsOff() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // WorkManager is set up before any reminder is scheduled, on a single background thread.
        WorkManager.initialize(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(context)
        // Note reminders need Plus; the test's own call sets the plan.
        defaultMorgaCloudSessionStore().save(
            MorgaCloudSession("u1", "a@b.example", "A", "d1", "t", "r", Long.MAX_VALUE, Long.MAX_VALUE, accountPlan = "plus"),
        )
        val repository = defaultNotesRepository()
        val section = repository.createNotebook("Buch", "Bereich")
        // The reminder lies 60_000 ms in the past, so it is due at once.
        val due = System.currentTimeMillis() - 60_000
        repository.save(NoteDocument(id = "p1", type = NOTE_PAGE_TYPE, parent = section.id, title = "Zahnarzt", reminder = due))

        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        scheduleNotesReminders("local")
        val posted = waitFor { notifications.allNotifications.firstOrNull() }
        val tap = shadowOf(posted.contentIntent).savedIntent
        // The tap intent decodes back to the local repository and the page id.
        assertEquals(NotePageTarget("local", "p1"), notePageFromReminderIntent(tap))
        // The tap starts the app on the page.
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        waitFor { nodes().firstOrNull { "Buch › Bereich › Zahnarzt" in it.texts() } }

        // A placed notes widget lists the due page.
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        widgets.bindAppWidgetId(1, ComponentName(context, NotesWorkspaceWidgetProvider::class.java))
        refreshWorkspaceWidget(AppSection.TASKS)
        assertTrue(widgets.getViewFor(1).findViewById<TextView>(R.id.workspace_widget_body)!!.text.endsWith(": Zahnarzt"))

        // Snooze: the picker's first duration posts the reminder again five minutes later.
        Robolectric.buildActivity(NotesSnoozeActivity::class.java, shadowOf(posted.actions[1].actionIntent).savedIntent).setup()
        val five = waitFor { nodes().firstOrNull { node -> node.texts().any { it.startsWith("5 ") } } }
        // The text node may not carry the click action itself, so the walk goes up through its
        // parents to the first node that has OnClick.
        generateSequence(five) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        val work = WorkManager.getInstance(context)
        // Both unique work names end with the id derived from the page, its null second key part
        // and the due time.
        val id = androidReminderId(NotesReminderKey("p1", null, due))
        waitFor { work.getWorkInfosForUniqueWork("morga-notes-snooze-local-$id").get().firstOrNull { it.state == WorkInfo.State.ENQUEUED } }
        waitFor { work.getWorkInfosForUniqueWork("morga-notes-action-local-$id").get().firstOrNull { it.state.isFinished } }

        // Off goes to the receiver.
        val off = shadowOf(posted.actions[0].actionIntent).savedIntent
        NotesReminderActionReceiver().onReceive(context, off)
        // A reminder of 0 means off; the test waits for the receiver's asynchronous write.
        waitFor { repository.documents().first { it.id == "p1" }.takeIf { it.reminder == 0L } }
        assertTrue(notifications.allNotifications.isEmpty())
    }

    /** Every window's semantics nodes: the snooze picker is a dialog, a window of its own. */
    private fun nodes(): List<SemanticsNode> {
        // Reflection reads every root view WindowManagerGlobal holds, so dialog windows are
        // searched along with the activity.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val roots = (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).toList()
        return roots.flatMap(::composeRoots).flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * Descends the view tree and collects each Compose root, wherever it sits.
     */
    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Collects the node and all its descendants, parents before children.
     */
    private fun tree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::tree)

    private fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /**
     * Tries up to 200 times, idling the main looper and sleeping 50 ms between tries, so about 10
     * s of sleep in all, then fails.
     */
    private suspend fun <T : Any> waitFor(read: suspend () -> T?): T {
        repeat(200) {
            read()?.let { return it }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        error("timed out")
    }
}
