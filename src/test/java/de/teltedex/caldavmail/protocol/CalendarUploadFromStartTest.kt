package de.teltedex.caldavmail.protocol

import androidx.compose.ui.semantics.SemanticsActions
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.DefaultWorkerFactory
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import de.teltedex.caldavmail.domain.CalendarMutationSyncWorker
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.calendarReminderLabel
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import de.teltedex.caldavmail.ui.WindowNodes.type
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * C3/C5/C11 from the app's start on radicale: with a CalDAV account added in the settings, two events
 * made in the editor (one with a reminder) go up with the queued upload (the mutation sync worker);
 * one edited and the other deleted in the app, the next upload leaves the edited one alone on the server.
 * C2: an uploaded event shows once in the month, its calendar once in the editor, and it leaves the
 * month with its calendar's eye.
 */
@RunWith(RobolectricTestRunner::class)
class CalendarUploadFromStartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val executor = Executors.newSingleThreadExecutor()

    @Test
    fun eventsMadeInTheEditorReachTheServerEditedAndDeleted() {
        runCatching { WorkManager.initialize(app, Configuration.Builder().setExecutor(executor).build()) }
        TestServers.Radicale("cal", "VCALENDAR").use { dav ->
            startMainActivity()
            val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
            click(i18n.text("settings.user_time_zone_confirm"))
            AppScreen.click(i18n.text("menu.workspaces"))
            AppScreen.click(i18n.text("menu.settings"))
            click(i18n.text("settings.tab.calendar"))
            addCalDavAccount(i18n, dav)
            val calendar = settle { texts().firstOrNull { it.startsWith("  ") && it.endsWith("cal") } }
            clickDescribed(i18n.text("common.close"))
            clickDescribed(i18n.text("menu.workspaces"))
            click(i18n.text("nav.calendar"))

            listOf("Erster", "Zweiter").forEach { title ->
                click(i18n.text("calendar.new_event"))
                type(i18n.text("calendar.event_title"), title)
                if (title == "Erster") {
                    click(calendarReminderLabel(null, i18n))
                    click(calendarReminderLabel(15, i18n))
                }
                click(i18n.text("common.save"))
                settle<String> { i18n.text("calendar.one_week").takeIf { it in texts() } }
            }
            upload()
            assertEquals(listOf("Erster" to 15, "Zweiter" to null), onServer().map { it.title to it.reminderMinutes }.sortedBy { it.first })

            // A month away and back, so the month reads the server again.
            click(i18n.text("calendar.scroll_next"))
            click(i18n.text("calendar.scroll_previous"))
            val first = settle { texts().firstOrNull { it.endsWith("  Erster") } }
            // Once, as the server has it (the app's cached copy is no calendar of its own), and the
            // editor offers its calendar once.
            assertEquals(1, texts().count { it == first })
            click(first)
            click(i18n.text("common.edit"))
            settle { "MOrga".takeIf { it in texts() } }
            assertEquals(1, texts().count { it == calendar.trim() })
            type(i18n.text("calendar.event_title"), "Erster neu")
            click(i18n.text("common.save"))
            click(settle { texts().firstOrNull { it.endsWith("  Zweiter") } })
            click(i18n.text("common.delete"))
            settle { i18n.text("calendar.one_week").takeIf { it in texts() } }
            upload()
            assertEquals(listOf("Erster neu"), onServer().map { it.title })

            // Its calendar hidden with the eye in the settings, the saved event leaves the month.
            clickDescribed(i18n.text("menu.workspaces"))
            click(i18n.text("menu.settings"))
            click(i18n.text("settings.tab.calendar"))
            settle { eye(calendar, i18n.text("settings.calendar_hide"), i18n) }.config[SemanticsActions.OnClick].action!!()
            settle { eye(calendar, i18n.text("settings.calendar_show"), i18n) }
            clickDescribed(i18n.text("common.close"))
            clickDescribed(i18n.text("menu.workspaces"))
            click(i18n.text("nav.calendar"))
            // The month is read from the store at once (a calendar hidden is not asked), so a few rounds suffice.
            var rounds = 0
            settle { i18n.text("calendar.one_week").takeIf { it in texts() && ++rounds > 20 } }
            assertEquals(emptyList<String>(), texts().filter { it.endsWith("  Erster neu") })
        }
    }

    /** The mutation sync worker's run, off the main thread, which keeps running the app meanwhile. */
    private fun upload() {
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            Dispatchers.Default, WorkManagerTaskExecutor(executor), DefaultWorkerFactory,
            ProgressUpdater { _, _, _ -> SettableFuture.create() }, ForegroundUpdater { _, _, _ -> SettableFuture.create() },
        )
        val run = CompletableFuture.supplyAsync { runBlocking { CalendarMutationSyncWorker(app, params).doWork() } }
        settle { run.getNow(null) }
    }

    /** The server's events of today and tomorrow, as the account added in the settings reads them. */
    private fun onServer() = runBlocking {
        val account = defaultAccountStore().list().single { it.calendarUrl.isNotBlank() }
        val day = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        defaultCalendarEventReader().load(account, account.calendarCollections.single(), day, day + 2 * 86_400_000L)
    }
}
