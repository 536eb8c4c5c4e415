/*
 * Handles note reminders on Android. It decodes the intent that opens a reminded note page, builds
 * reminder ids, converts local year-month-day hour:minute text to and from epoch milliseconds in
 * the system time zone, and enqueues a per-scope refresh job through WorkManager.
 */
package de.teltedex.caldavmail.domain

import android.content.Intent
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

private const val NOTES_REMINDER_AUTHORITY = "notes-reminder"
private const val OPEN_NOTE_REMINDER = "de.example.morga.OPEN_NOTE_REMINDER"
/**
 * STRICT resolution with uuuu rejects impossible dates such as February 30 instead of adjusting
 * them.
 */
private val notesDateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern(
    "uuuu-MM-dd HH:mm",
).withResolverStyle(ResolverStyle.STRICT)
private val notesScopePattern = Regex("[a-zA-Z0-9-]{1,64}")

internal fun notePageFromReminderIntent(intent: Intent): NotePageTarget? {
    if (intent.action != OPEN_NOTE_REMINDER) return null
    val data = intent.data ?: return null
    if (data.scheme != "morga" || data.authority != NOTES_REMINDER_AUTHORITY) return null
    val segments = data.pathSegments
    if (segments.size !in 2..3) return null
    val scope = segments[0]
    val page = segments[1]
    return if (scope.matches(notesScopePattern) && page.isNotBlank()) {
        NotePageTarget(scope, page, segments.getOrNull(2)?.takeIf(String::isNotBlank))
    } else {
        null
    }
}

/**
 * A missing element id is written as "page", so a page reminder and an element reminder with the
 * same stamp get different ids.
 */
internal fun androidReminderId(key: NotesReminderKey): String =
    "${key.pageId}:${key.elementId ?: "page"}:${key.stamp}"

/**
 * Blank input maps to 0, which formatNotesReminder turns back into an empty string. Malformed text
 * throws DateTimeParseException.
 */
internal fun parseNotesReminder(value: String): Long = if (value.isBlank()) 0L
else LocalDateTime.parse(value.trim(), notesDateFormat)
    .atZone(ZoneId.systemDefault())
    .toInstant()
    .toEpochMilli()

internal fun formatNotesReminder(value: Long): String = if (value <= 0L) ""
else notesDateFormat.format(Instant.ofEpochMilli(value).atZone(ZoneId.systemDefault()))

/**
 * Uses one unique name per scope with REPLACE, so only the latest request for a scope is kept.
 * Does nothing without an application context.
 */
internal fun scheduleNotesReminders(scope: String) {
    val context = secureStorageApplicationContext() ?: return
    WorkManager.getInstance(context).enqueueUniqueWork(
        "morga-notes-refresh-$scope",
        ExistingWorkPolicy.REPLACE,
        OneTimeWorkRequestBuilder<NotesReminderWorker>().setInputData(
            workDataOf("scope" to scope),
        ).build(),
    )
}
