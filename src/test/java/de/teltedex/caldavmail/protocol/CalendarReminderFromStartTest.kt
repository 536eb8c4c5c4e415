package de.teltedex.caldavmail.protocol

import android.app.NotificationManager
import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import de.teltedex.caldavmail.domain.CalendarReminderActionReceiver
import de.teltedex.caldavmail.domain.CalendarSnoozeActivity
import de.teltedex.caldavmail.domain.calendarSnoozeMinutes
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.calendarReminderLabel
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import de.teltedex.caldavmail.ui.WindowNodes.type
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * C5 from the app's start: an event of the app's own calendar saved in the editor with a reminder
 * 15 minutes before (it starts now) is notified; the notification's snooze queues it again and
 * clears it, its "off" marks it done, so the next reconciliation posts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class CalendarReminderFromStartTest {
    @Test
    fun reminderSetInTheEditorIsNotifiedSnoozedAndTurnedOff() {
        val app = RuntimeEnvironment.getApplication()
        runCatching { WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()) }
        startMainActivity()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        AppScreen.click(i18n.text("menu.workspaces"))
        click(i18n.text("nav.calendar"))
        click(i18n.text("calendar.new_event"))
        type(i18n.text("calendar.event_title"), "Zahnarzt")
        click(calendarReminderLabel(null, i18n))
        click(calendarReminderLabel(15, i18n))
        click(i18n.text("common.save"))
        settle { i18n.text("calendar.one_week").takeIf { it in texts() } }

        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val posted = settle { notifications.allNotifications.firstOrNull() }
        assertEquals("Zahnarzt", posted.extras.getString("android.title"))

        // Snooze: the picker's first duration queues the reminder again and clears the notification.
        Robolectric.buildActivity(CalendarSnoozeActivity::class.java, shadowOf(posted.actions[0].actionIntent).savedIntent).setup()
        click(i18n.text("calendar.snooze_minutes", mapOf("count" to calendarSnoozeMinutes.first())))
        val work = WorkManager.getInstance(app)
        settle { work.getWorkInfosByTag("morga-calendar-reminder-snooze").get().firstOrNull { it.state == WorkInfo.State.ENQUEUED } }
        assertTrue(notifications.allNotifications.isEmpty())

        // Off marks the reminder done: reconciling again posts nothing.
        CalendarReminderActionReceiver().onReceive(app, shadowOf(posted.actions[1].actionIntent).savedIntent)
        scheduleCalendarEventReminders()
        settle { work.getWorkInfosForUniqueWork("morga-calendar-reminder-reconcile").get().firstOrNull { it.state.isFinished } }
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
