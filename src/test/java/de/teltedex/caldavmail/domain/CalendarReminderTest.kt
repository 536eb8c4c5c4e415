package de.teltedex.caldavmail.domain

import android.app.NotificationManager
import android.content.Context
import androidkeystore.AndroidKeyStoreStandIn
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes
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

/** C5: a local event's due reminder is notified; its snooze picker queues it again, "off" clears it and it is not posted again. */
@RunWith(RobolectricTestRunner::class)
class CalendarReminderTest {
    @Test
    fun dueReminderNotifiesSnoozesAndTurnsOff() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        WorkManager.initialize(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(context)
        // Start is 5 minutes ahead and the reminder 15 minutes before it, so the reminder time
        // lies 10 minutes in the past and is already due.
        val start = System.currentTimeMillis() + 5 * 60_000
        defaultCalendarEventStore().upsert(
            defaultCalendarFileSourceId, "MOrga",
            CalendarEvent("zahnarzt-1", defaultCalendarFileSourceId, "Zahnarzt", "", "Praxis", start, start + 3_600_000,
                "Europe/Berlin", "", emptyList(), 0, origin = CalendarEventOrigin.MORGA_LOCAL, reminderMinutes = 15),
            false,
        )

        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        scheduleCalendarEventReminders()
        val posted = WindowNodes.settle { notifications.allNotifications.firstOrNull() }
        assertEquals("Zahnarzt", posted.extras.getString("android.title"))

        // Snooze: the picker's first duration queues the reminder again and clears the notification.
        Robolectric.buildActivity(CalendarSnoozeActivity::class.java, shadowOf(posted.actions[0].actionIntent).savedIntent).setup()
        val i18n = MorgaI18n(defaultLanguageStore().load())
        // The label is built from the first entry of calendarSnoozeMinutes, matching the picker's
        // first button.
        WindowNodes.click(i18n.text("calendar.snooze_minutes", mapOf("count" to calendarSnoozeMinutes.first())))
        val work = WorkManager.getInstance(context)
        WindowNodes.settle { work.getWorkInfosByTag("morga-calendar-reminder-snooze").get().firstOrNull { it.state == WorkInfo.State.ENQUEUED } }
        assertTrue(notifications.allNotifications.isEmpty())

        // Off marks the reminder done: reconciling again posts nothing.
        CalendarReminderActionReceiver().onReceive(context, shadowOf(posted.actions[1].actionIntent).savedIntent)
        scheduleCalendarEventReminders()
        // Waits for the unique reconcile work to finish; an empty check before it ran would prove
        // nothing.
        WindowNodes.settle { work.getWorkInfosForUniqueWork("morga-calendar-reminder-reconcile").get().firstOrNull { it.state.isFinished } }
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
