/*
 * Schedules calendar background work through WorkManager and posts reminder notifications with
 * snooze, off and dismiss actions. Mutation sync and reminder reconciliation run as unique work. A
 * reminder is posted only once per key: a set of delivered keys is kept in private
 * SharedPreferences, postCalendarReminder checks that set first, and markReminderDelivered adds to
 * it after posting or acknowledging. postponeReminder and acknowledgeReminder read back the extras
 * that the notification's intents carry. Snoozing enqueues a delayed CalendarReminderWorker under
 * a new key, so the original key's delivered mark does not block the snoozed reminder.
 */
package de.teltedex.caldavmail.domain

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import de.teltedex.caldavmail.ui.MorgaI18n
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Enqueues the network-constrained calendar mutation sync worker; an already queued sync is kept.
 */
public fun scheduleCalendarMutationSync() {
    // Without an application context, nothing is scheduled and the function returns without error.
    val context = secureStorageApplicationContext() ?: return

    // The request runs only while a network is connected, and failed runs retry with exponential
    // backoff starting at 30 seconds.
    val request = OneTimeWorkRequestBuilder<CalendarMutationSyncWorker>()
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build(),
        )
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()

    // KEEP leaves a sync that is still queued or running in place, so repeated calls collapse into
    // one pending sync.
    WorkManager.getInstance(context).enqueueUniqueWork(
        MUTATION_SYNC_WORK,
        ExistingWorkPolicy.KEEP,
        request,
    )
}

/**
 * Cancels reminder work queued under the legacy per-alarm tag and replaces it with a single
 * reconciliation job.
 */
public fun scheduleCalendarEventReminders() {
    val context = secureStorageApplicationContext() ?: return
    val workManager = WorkManager.getInstance(context)
    workManager.cancelAllWorkByTag(LEGACY_REMINDER_WORK_TAG)
    // REPLACE cancels a queued or running reconcile job, so the job from the latest call is the
    // one that runs.
    workManager.enqueueUniqueWork(
        REMINDER_RECONCILE_WORK,
        ExistingWorkPolicy.REPLACE,
        OneTimeWorkRequestBuilder<CalendarReminderReconcileWorker>().build(),
    )
}

/** Posts a reminder notification at most once per key; falls back to German if the language cannot be loaded. */
internal suspend fun postCalendarReminder(
    applicationContext: Context,
    key: String,
    eventTitle: String,
    location: String,
    originalDueAt: Long?,
) {
    // A blank key returns without posting, and so does a key already in the delivered set, so
    // repeated calls with the same key post only once while the key stays in the stored set.
    if (key.isBlank() || deliveredReminderKeys(applicationContext).contains(key)) return
    val title = eventTitle.ifBlank { "Termin" }
    val language = runCatching { defaultLanguageStore().load() }.getOrElse { MorgaLanguage.GERMAN }
    // Throws if the calling coroutine was cancelled during the language load, before any channel
    // or notification is touched.
    currentCoroutineContext().ensureActive()

    val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Notification channels exist only from API 26, and creating one again with the same ID does
    // not create a duplicate.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager.createNotificationChannel(
            NotificationChannel(
                REMINDER_CHANNEL_ID,
                "Terminerinnerungen",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Erinnerungen an bevorstehende Termine"
                enableVibration(true)
            },
        )
    }

    // Tapping the notification opens the app's launch activity; if the package has none, an empty
    // Intent is used.
    val launchIntent = applicationContext.packageManager
        .getLaunchIntentForPackage(applicationContext.packageName)
        ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP) }
        ?: Intent()
    val pendingIntent = PendingIntent.getActivity(
        applicationContext,
        key.hashCode(),
        launchIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    // getIdentifier returns 0 when no drawable has this name, and the next line then falls back to
    // the app icon.
    val resourceIcon = applicationContext.resources.getIdentifier(
        "ic_morga_notification",
        "drawable",
        applicationContext.packageName,
    )
    val iconResource = if (resourceIcon != 0) resourceIcon else applicationContext.applicationInfo.icon
    val contentText = location.ifBlank { "Der Termin beginnt in Kürze." }
    // The key hash is masked to 15 bits (0..32767) and offset, giving IDs in 20000..52767; for
    // example, a hash of 0x12345 keeps 0x2345 = 9029, which gives ID 29029.
    val notificationId = (key.hashCode() and 0x7fff) + 20_000
    // The snooze action carries everything postponeReminder needs: key, notification ID, title and
    // location, plus the original due time only when it is known.
    val activityIntent = Intent(applicationContext, CalendarSnoozeActivity::class.java).apply {
        action = ACTION_SNOOZE
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        putExtra(EXTRA_REMINDER_KEY, key)
        putExtra(EXTRA_NOTIFICATION_ID, notificationId)
        putExtra(EXTRA_TITLE, title)
        putExtra(EXTRA_LOCATION, location)
        originalDueAt?.let { putExtra(EXTRA_ORIGINAL_DUE_AT, it) }
    }
    // The request code is the key hash XORed with a fixed constant, so it differs from the content
    // intent's plain key hash.
    val activityPendingIntent = PendingIntent.getActivity(
        applicationContext,
        key.hashCode() xor 0x5100_2E,
        activityIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    // Off and dismiss go to CalendarReminderActionReceiver as broadcasts; the dismiss intent is
    // set as the delete intent, which fires when the user clears the notification.
    val offIntent = reminderActionIntent(applicationContext, ACTION_OFF, key, notificationId, title, location)
    val dismissedIntent = reminderActionIntent(applicationContext, ACTION_DISMISSED, key, notificationId, title, location)

    val snoozeLabel = MorgaI18n(language).text("calendar.snooze")
    // Only German gets its own off label; every other language gets English.
    val offLabel = if (language == MorgaLanguage.GERMAN) "Aus" else "Off"
    // Auto-cancel removes the notification once its content is tapped.
    val baseNotification = NotificationCompat.Builder(applicationContext, REMINDER_CHANNEL_ID)
        .setSmallIcon(iconResource)
        .setContentTitle(title)
        .setContentText(contentText)
        .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
        .setContentIntent(pendingIntent)
        .setDeleteIntent(dismissedIntent)
        .setAutoCancel(true)
        .setCategory(NotificationCompat.CATEGORY_REMINDER)
    // Hands the builder to withLockScreenTitle together with a generic translated title as
    // secretTitle.
    withLockScreenTitle(
        builder = baseNotification,
        context = applicationContext,
        channelId = REMINDER_CHANNEL_ID,
        iconResource = iconResource,
        secretTitle = MorgaI18n(language).text("notification.calendar_reminder"),
    )
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .addAction(NotificationCompat.Action.Builder(0, snoozeLabel, activityPendingIntent).build())
        .addAction(NotificationCompat.Action.Builder(0, offLabel, offIntent).build())
        .build()
        .also {
            // If notify throws, the exception is swallowed and markReminderDelivered is skipped,
            // so the key stays undelivered and a later call tries again.
            runCatching {
                NotificationManagerCompat.from(applicationContext).notify(notificationId, it)
                markReminderDelivered(applicationContext, key)
            }
        }
}

/**
 * The extra names below must match between the intents built in this file and the readers in
 * postponeReminder and acknowledgeReminder.
 */
private const val REMINDER_RECONCILE_WORK = "morga-calendar-reminder-reconcile"
private const val REMINDER_WAKE_WORK = "morga-calendar-reminder-wake"
private const val LEGACY_REMINDER_WORK_TAG = "morga-calendar-reminder"
private const val MUTATION_SYNC_WORK = "morga-calendar-mutation-sync"
private const val SNOOZE_WORK_TAG = "morga-calendar-reminder-snooze"
private const val REMINDER_CHANNEL_ID = "morga-calendar-reminders"
/**
 * Name of the private SharedPreferences file that holds the delivered-key set under
 * DELIVERED_KEYS.
 */
private const val REMINDER_STATE = "morga-calendar-reminder-state"
private const val DELIVERED_KEYS = "delivered-reminder-keys"
private const val EXTRA_REMINDER_KEY = "reminder-key"
private const val EXTRA_NOTIFICATION_ID = "notification-id"
private const val EXTRA_TITLE = "title"
private const val EXTRA_LOCATION = "location"
private const val EXTRA_ORIGINAL_DUE_AT = "original-due-at"
private const val REMOTE_INPUT_MINUTES = "snooze-minutes"
/**
 * These action strings tell snooze, off and dismissal intents apart; reminderActionIntent also
 * mixes the action into its request code.
 */
private const val ACTION_SNOOZE = "de.example.morga.calendar.SNOOZE"
private const val ACTION_OFF = "de.example.morga.calendar.OFF"
private const val ACTION_DISMISSED = "de.example.morga.calendar.DISMISSED"

/**
 * Schedules a copy of the reminder after the given number of minutes, then acknowledges the
 * current reminder; title, location and due time come from the intent's extras.
 */
internal fun postponeReminder(
    context: Context,
    intent: Intent,
    key: String,
    minutes: Int,
) {
    val title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "Termin" }
    val location = intent.getStringExtra(EXTRA_LOCATION).orEmpty()
    // Intents built by reminderActionIntent have no due-time extra, so this reads Long.MIN_VALUE
    // for them, and that value is passed to the worker unchanged.
    val originalDueAt = intent.getLongExtra(EXTRA_ORIGINAL_DUE_AT, Long.MIN_VALUE)
    scheduleSnoozedReminder(context, key, title, location, minutes, originalDueAt)
    // Acknowledging runs after scheduling; it cancels the shown notification and marks the
    // original key, while the snoozed reminder has its own key and is not suppressed.
    acknowledgeReminder(context, intent, key)
}

internal fun acknowledgeReminder(context: Context, intent: Intent, key: String) {
    // A missing extra reads as 0, which skips cancelling; IDs built in postCalendarReminder start
    // at 20000, so 0 is never a real ID.
    val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
    if (notificationId != 0) {
        NotificationManagerCompat.from(context).cancel(notificationId)
    }
    // The key is marked even if no notification was cancelled, so a later postCalendarReminder
    // with this key returns early.
    markReminderDelivered(context, key)
}

/**
 * Builds the broadcast PendingIntent used by the off and dismiss actions.
 */
private fun reminderActionIntent(
    context: Context,
    action: String,
    key: String,
    notificationId: Int,
    title: String,
    location: String,
): PendingIntent {
    val intent = Intent(context, CalendarReminderActionReceiver::class.java).apply {
        this.action = action
        putExtra(EXTRA_REMINDER_KEY, key)
        putExtra(EXTRA_NOTIFICATION_ID, notificationId)
        putExtra(EXTRA_TITLE, title)
        putExtra(EXTRA_LOCATION, location)
    }
    // The request code mixes the key and action hashes, which gives the off and dismiss intents of
    // one reminder different codes; FLAG_UPDATE_CURRENT refreshes the extras of an existing
    // matching PendingIntent.
    return PendingIntent.getBroadcast(
        context,
        key.hashCode() xor action.hashCode(),
        intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}

private fun scheduleSnoozedReminder(
    context: Context,
    originalKey: String,
    title: String,
    location: String,
    minutes: Int,
    originalDueAt: Long,
) {
    // Appending the current time gives each snooze a new key that is not in the delivered set and
    // a distinct work name; for example, key abc snoozed at time 123456 becomes abc-snooze-123456.
    val snoozedKey = "$originalKey-snooze-${System.currentTimeMillis()}"
    // Title and location are cut to 500 characters each, which keeps the input Data within
    // WorkManager's size limit.
    val request = OneTimeWorkRequestBuilder<CalendarReminderWorker>()
        .setInitialDelay(minutes.toLong(), TimeUnit.MINUTES)
        .setInputData(
            workDataOf(
                "key" to snoozedKey,
                "title" to title.take(500),
                "location" to location.take(500),
                "original-due-at" to originalDueAt,
            ),
        )
        .addTag(SNOOZE_WORK_TAG)
        .build()
    // The work name is unique per snoozed key, so REPLACE only matters if the same key is enqueued
    // twice in one millisecond.
    WorkManager.getInstance(context).enqueueUniqueWork(
        "morga-calendar-reminder-snooze-$snoozedKey",
        ExistingWorkPolicy.REPLACE,
        request,
    )
}

/** First 32 hex characters of the SHA-256 digest of the given key. */
internal fun reminderKey(key: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(key.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        .take(32)

/**
 * Returns a copy of the stored set, or an empty set if nothing is stored yet.
 */
internal fun deliveredReminderKeys(context: Context): Set<String> =
    context.getSharedPreferences(REMINDER_STATE, Context.MODE_PRIVATE)
        .getStringSet(DELIVERED_KEYS, emptySet())
        .orEmpty()
        .toSet()

private fun markReminderDelivered(context: Context, key: String) {
    val preferences = context.getSharedPreferences(REMINDER_STATE, Context.MODE_PRIVATE)
    // A new set is written instead of changing the one getStringSet returned. The new key comes
    // last in the combined set, so the 5,000-entry trim never drops it, and the older keys that
    // are dropped follow the stored set's iteration order.
    preferences.edit()
        .putStringSet(
            DELIVERED_KEYS,
            (preferences.getStringSet(DELIVERED_KEYS, emptySet()).orEmpty() + key)
                .toList()
                .takeLast(5_000)
                .toSet(),
        )
        .apply()
}

/** The named form the reminder notification above is built with; the same lock-screen version. */
private fun withLockScreenTitle(
    builder: NotificationCompat.Builder,
    context: Context,
    channelId: String,
    iconResource: Int,
    secretTitle: String,
): NotificationCompat.Builder = builder.withLockScreenTitle(context, channelId, iconResource, secretTitle)
