package de.teltedex.caldavmail

import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultOfflineCache
import de.teltedex.caldavmail.domain.refreshAndroidBackgroundInbox
import de.teltedex.caldavmail.protocol.ComposeNodes
import de.teltedex.caldavmail.ui.AppScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** M1 from the start: two settings changed one right after the other both stay. */
class MailSettingsTwoChangesFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun notificationsSwitchedOffAndIntervalTypedBothStay() {
        val ui = withAccount()
        ui.shows(i18n.text("mail.no_messages"))
        AppScreen.click(i18n.text("menu.workspaces"))
        AppScreen.click(i18n.text("nav.mail_settings"))
        assertTrue(server.account().notifyNewMail)
        val label = i18n.text("account.sync_interval_minutes")
        val all = ui.settle { nodes -> nodes.any { label in ui.texts(it) } }
        val notify = all.first { it.config.getOrNull(SemanticsProperties.TestTag) == "settings-notify" }
        val interval = all.first { it.config.getOrNull(SemanticsProperties.TestTag) == "settings-interval" }
        // A quick user: the interval is typed before the page shows the switch's change.
        notify.config[SemanticsActions.OnClick].action!!.invoke()
        interval.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("30"))
        ui.settle { runBlocking { defaultAccountStore().list() }.single().mailSyncIntervalMinutes == 30 }
        val stored = runBlocking { defaultAccountStore().list() }.single()
        assertEquals(false, stored.notifyNewMail)
        assertEquals(30, stored.mailSyncIntervalMinutes)
    }
}

/** M9 from the start: a mail that arrived while the app was away is notified by the first background run. */
class MailAwayNotificationFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun mailArrivedWhileTheAppWasAwayIsNotified() {
        val account = server.account()
        runBlocking { defaultAccountStore().save(account) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val ui = ComposeNodes(controller.get())
        ui.shows(i18n.text("mail.no_messages"))
        // The inbox the app showed is in its offline cache.
        ui.await { runBlocking { defaultOfflineCache().loadMailbox(account) } }
        // The user leaves the app; a mail arrives before the background sync first runs.
        controller.pause().stop()
        server.deliver("Unterwegs")
        runBlocking { refreshAndroidBackgroundInbox(account) { account } }
        val manager = app.getSystemService(NotificationManager::class.java)
        assertTrue(
            shadowOf(manager).allNotifications.any { notification ->
                notification.extras.getCharSequence("android.title")?.toString().orEmpty().contains("Unterwegs") ||
                    notification.extras.getCharSequence("android.text")?.toString().orEmpty().contains("Unterwegs")
            },
        )
    }
}
