/*
 * Runs a background inbox refresh before and after a message arrives and takes the mark-read
 * action from the posted notification. It replays that action through a
 * MailNotificationActionWorker built by hand, then expects the message to be read and the
 * notification with the same token to be gone. The worker's input is rebuilt from the action
 * intent's extras under the morga.mail keys, so the worker sees the same data the action carries.
 */
package de.teltedex.caldavmail.domain

import android.app.NotificationManager
import android.content.Context
import androidkeystore.AndroidKeyStoreStandIn
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/**
 * M9: background sync posts a new-mail notification whose mark-read action marks the message.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MailNotificationJobTest {
    private lateinit var server: MailTestServer
    private lateinit var context: Context

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        context = RuntimeEnvironment.getApplication()
        initializeSecureStorage(context)
        server = MailTestServer()
    }

    @After
    fun stop() = server.close()

    @Test
    fun backgroundSyncPostsNotificationWhoseMarkReadActionMarksTheMessage() = runBlocking {
        val account = server.account()
        defaultAccountStore().save(account)
        // The first refresh sees an empty inbox; the message arrives only between the two
        // refreshes.
        refreshAndroidBackgroundInbox(account) { account }
        server.deliver("Neu")
        refreshAndroidBackgroundInbox(account) { account }
        val manager = context.getSystemService(NotificationManager::class.java)
        // Exactly one posted notification is expected to carry actions.
        val child = shadowOf(manager).allNotifications.single { it.actions?.isNotEmpty() == true }
        val markRead = child.actions.single { shadowOf(it.actionIntent).savedIntent.action == NotificationMailAction.MARK_READ.name }
        val intent = shadowOf(markRead.actionIntent).savedIntent
        // Each intent extra is copied under its morga.mail key; a missing validity extra would
        // become 0.
        val input = Data.Builder()
            .putString("morga.mail.action", NotificationMailAction.MARK_READ.name)
            .putString("morga.mail.account", intent.getStringExtra("account"))
            .putString("morga.mail.mailbox", intent.getStringExtra("mailbox"))
            .putString("morga.mail.uid", intent.getStringExtra("uid"))
            .putLong("morga.mail.validity", intent.getLongExtra("validity", 0L))
            .putString("morga.mail.notification_token", intent.getStringExtra("morga.mail.notification_token"))
            .build()
        // WorkerParameters are built by hand so the worker runs directly, without WorkManager
        // scheduling it; the progress and foreground updaters just return new, unset futures.
        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(
            UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            Dispatchers.Default, WorkManagerTaskExecutor(executor), androidx.work.DefaultWorkerFactory,
            ProgressUpdater { _, _, _ -> SettableFuture.create() }, ForegroundUpdater { _, _, _ -> SettableFuture.create() },
        )
        // doWork is called directly and must report success.
        val result = MailNotificationActionWorker(context, params).doWork()
        assertEquals(androidx.work.ListenableWorker.Result.success(), result)
        assertTrue(defaultMailboxReader().load(account).messages.single { it.subject == "Neu" }.isRead)
        // No notification with the token taken from the action may remain.
        assertTrue(shadowOf(manager).allNotifications.none { it.extras.getString("morga.mail.notification_token") == intent.getStringExtra("morga.mail.notification_token") })
    }
}
