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
        ui.settle { AppScreen.offMain { defaultAccountStore().list() }.single().mailSyncIntervalMinutes == 30 }
        val stored = AppScreen.offMain { defaultAccountStore().list() }.single()
        assertEquals(false, stored.notifyNewMail)
        assertEquals(30, stored.mailSyncIntervalMinutes)
    }
}
