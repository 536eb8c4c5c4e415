package de.teltedex.caldavmail

import android.app.NotificationManager
import androidx.work.Data
import androidx.work.DefaultWorkerFactory
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import de.teltedex.caldavmail.domain.MailBackgroundSyncWorker
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultOfflineCache
import de.teltedex.caldavmail.domain.mailSyncWorkName
import de.teltedex.caldavmail.protocol.ComposeNodes
import de.teltedex.caldavmail.ui.AppScreen
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** M9 from the start: a mail that arrived while the app was away is notified by the first background run. */
class MailAwayNotificationFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun mailArrivedWhileTheAppWasAwayIsNotified() {
        val account = server.account()
        runBlocking { defaultAccountStore().save(account) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val ui = ComposeNodes(controller.get())
        ui.shows(i18n.text("mail.no_messages"))
        // The inbox the app showed is in its offline cache (read off the main thread, which keeps running the app).
        var read = CompletableFuture.completedFuture<Any?>(null)
        ui.await {
            if (read.isDone && read.get() == null) read = CompletableFuture.supplyAsync { runBlocking { defaultOfflineCache().loadMailbox(account) } }
            read.getNow(null)
        }
        // The user leaves the app; a mail arrives before the background sync first runs.
        controller.pause().stop()
        server.deliver("Unterwegs")
        // The app's process keeps running meanwhile, its inbox watch included.
        var rounds = 0
        ui.settle { ++rounds > 100 }
        // The account's first background run, as WorkManager starts it, off the main thread.
        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(
            UUID.randomUUID(), Data.Builder().putString("mail-account-work-name", mailSyncWorkName(account)).build(),
            emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor, Dispatchers.Default,
            WorkManagerTaskExecutor(executor), DefaultWorkerFactory,
            ProgressUpdater { _, _, _ -> SettableFuture.create() }, ForegroundUpdater { _, _, _ -> SettableFuture.create() },
        )
        val run = CompletableFuture.supplyAsync { runBlocking { MailBackgroundSyncWorker(app, params).doWork() } }
        AppScreen.waitFor { run.isDone }
        assertEquals(ListenableWorker.Result.success(), run.get())
        val manager = app.getSystemService(NotificationManager::class.java)
        assertTrue(
            shadowOf(manager).allNotifications.any { notification ->
                notification.extras.getCharSequence("android.title")?.toString().orEmpty().contains("Unterwegs") ||
                    notification.extras.getCharSequence("android.text")?.toString().orEmpty().contains("Unterwegs")
            },
        )
    }
}
