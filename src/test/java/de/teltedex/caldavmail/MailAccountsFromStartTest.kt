package de.teltedex.caldavmail

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultOfflineCache
import de.teltedex.caldavmail.domain.refreshAndroidBackgroundInbox
import de.teltedex.caldavmail.domain.workspaceOpenAction
import de.teltedex.caldavmail.protocol.ComposeNodes
import de.teltedex.caldavmail.ui.AppScreen
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** M1 and M10 from the start: two settings changed, and two aliases added, one right after the other all stay; M9: notifications switched off take the account's new-mail notifications away. */
class MailSettingsTwoChangesFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun notificationsSwitchedOffAndIntervalTypedBothStay() {
        val ui = withAccount()
        ui.shows(i18n.text("mail.no_messages"))
        AppScreen.click(i18n.text("menu.workspaces"))
        AppScreen.click(i18n.text("nav.mail_settings"))
        assertTrue(server.account().notifyNewMail)
        // A new mail is notified while the inbox is out of view (off the main thread, which keeps running the app).
        val account = server.account()
        fun backgroundRun() {
            val run = CompletableFuture.supplyAsync { runBlocking { refreshAndroidBackgroundInbox(account) { account } } }
            AppScreen.waitFor { run.isDone }
            run.get()
        }
        backgroundRun()
        server.deliver("Neu")
        backgroundRun()
        val manager = app.getSystemService(NotificationManager::class.java)!!
        assertTrue(manager.activeNotifications.isNotEmpty())
        val label = i18n.text("account.sync_interval_minutes")
        val all = ui.settle { nodes -> nodes.any { label in ui.texts(it) } }
        val notify = all.first { it.config.getOrNull(SemanticsProperties.TestTag) == "settings-notify" }
        val interval = all.first { it.config.getOrNull(SemanticsProperties.TestTag) == "settings-interval" }
        // A quick user: the interval is typed before the page shows the switch's change.
        notify.config[SemanticsActions.OnClick].action!!.invoke()
        interval.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("30"))
        ui.settle { AppScreen.offMain { defaultAccountStore().list() }.single().mailSyncIntervalMinutes == 30 }
        val stored = AppScreen.offMain { defaultAccountStore().list() }.single()
        assertEquals(false, stored.notifyNewMail)
        assertEquals(30, stored.mailSyncIntervalMinutes)
        // The account switched off loses its new-mail notifications.
        ui.settle { manager.activeNotifications.isEmpty() }
        // Two aliases added one after the other: the second before the page shows the first.
        listOf("info@example.test", "team@example.test").forEach { address ->
            AppScreen.click("+ Alias hinzufügen")
            ui.type("E-Mail-Adresse", address)
            AppScreen.click("Übernehmen")
        }
        ui.settle { AppScreen.offMain { defaultAccountStore().list() }.single().mailAliases.size == 2 }
        assertEquals(listOf("info@example.test", "team@example.test"), AppScreen.offMain { defaultAccountStore().list() }.single().mailAliases.map { it.address })
        ui.shows("team@example.test")
        ui.shows("info@example.test")
    }
}

/** M1 from the start: the app started by the calendar widget, Mail never opened, shows the stored account on Mail accounts. */
class MailAccountsFromCalendarStartTest : MailWorkspaceFromStart() {
    @Test
    fun mailAccountsShowTheStoredAccountWhenStartedIntoTheCalendar() {
        runBlocking { defaultAccountStore().save(server.account()) }
        val ui = ComposeNodes(open(MainActivity::class.java, Intent(workspaceOpenAction(AppSection.CALENDAR))))
        AppScreen.click(i18n.text("menu.workspaces"))
        AppScreen.click(i18n.text("nav.mail_settings"))
        ui.shows("alice@example.test")
        ui.shows(i18n.text("account.mail_server_details"))
    }
}
