/*
 * Wires reminder notification buttons to background work: notesReminderAction packs a scope and
 * reminder key into a PendingIntent aimed at a snooze activity or an off receiver, and
 * enqueueNotesAction later parses those extras back through target, queues one unique worker job
 * and clears the notification.
 */
package de.teltedex.caldavmail.domain

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

private const val OFF = "morga.notes.OFF"
private const val SNOOZE = "morga.notes.SNOOZE"

/**
 * Rebuilds the scope and key from intent extras, giving null if scope is absent or not 1 to 64
 * letters, digits or hyphens, page is blank, or stamp is missing or not positive; a blank element
 * becomes null.
 */
internal fun target(intent: Intent): Pair<String, NotesReminderKey>? {
    val scope = intent.getStringExtra("scope") ?: return null
    val page = intent.getStringExtra("page")?.takeIf { it.isNotBlank() } ?: return null
    val stamp = intent.getLongExtra("stamp", 0L).takeIf { it > 0L } ?: return null
    if (!scope.matches(Regex("[a-zA-Z0-9-]{1,64}"))) return null
    return scope to NotesReminderKey(page, intent.getStringExtra("element")?.takeIf(String::isNotBlank), stamp)
}

fun notesReminderAction(context: Context, scope: String, key: NotesReminderKey, snooze: Boolean): PendingIntent {
    val intent = Intent(context, if (snooze) NotesSnoozeActivity::class.java else NotesReminderActionReceiver::class.java)
        .apply {
            action = if (snooze) SNOOZE else OFF
            // The request code is always 0, so this per-reminder URI keeps each PendingIntent
            // distinct; without it FLAG_UPDATE_CURRENT would rewrite one shared intent's extras.
            data = Uri.Builder()
                .scheme("morga")
                .authority("notes-action")
                .appendPath(scope)
                .appendPath(androidReminderId(key))
                .build()
            putExtra("scope", scope)
            putExtra("page", key.pageId)
            putExtra("element", key.elementId)
            putExtra("stamp", key.stamp)
        }
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    return if (snooze) PendingIntent.getActivity(context, 0, intent, flags)
        else PendingIntent.getBroadcast(context, 0, intent, flags)
}

internal fun enqueueNotesAction(context: Context, intent: Intent, minutes: Int = 0) {
    val (scope, key) = target(intent) ?: return
    // KEEP ignores a repeat tap while a job with the same scope and reminder name is still queued.
    WorkManager.getInstance(context).enqueueUniqueWork(
        "morga-notes-action-$scope-${androidReminderId(key)}",
        ExistingWorkPolicy.KEEP,
        OneTimeWorkRequestBuilder<NotesReminderActionWorker>()
            .setInputData(workDataOf(
                "scope" to scope,
                "page" to key.pageId,
                "element" to (key.elementId ?: ""),
                "stamp" to key.stamp,
                "minutes" to minutes))
            .build(),
    )
    NotificationManagerCompat.from(context).cancel(androidReminderId(key).hashCode())
}
