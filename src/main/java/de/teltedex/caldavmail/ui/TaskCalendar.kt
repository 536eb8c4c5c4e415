/*
 * Presents note tasks and reminders as calendar events, with one calendar per reminder account. A
 * per-account calendar id is the base id plus the hex of the account's UTF-8 bytes, and the empty
 * account uses the base id itself. taskCalendarAccountChoices decodes configured ids back into
 * account names, merges them with accounts referenced by notes, and labels any name missing from
 * the known accounts as unavailable. taskCalendarEntries turns agenda entries into one-hour
 * events, or into full-window events for undated tasks, and pairs each event with a NotePageTarget
 * pointing back to its note.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.NotePageTarget
import de.teltedex.caldavmail.domain.supportsMail

/**
 * Base id, also the prefix of every per-account task calendar id.
 */
internal const val TaskCalendarId = "morga://notes-tasks"

internal const val TaskCalendarDefaultColor = "#6852A3"

internal const val TaskCalendarVisibilityKey = "calendar-note-account-visibility"

internal const val ShowCompletedCalendarTasksKey = "calendar-show-completed-tasks"

internal const val ShowCalendarRemindersKey = "calendar-show-reminders"

internal const val ShowUndatedCalendarTasksKey = "calendar-show-undated-tasks"

/**
 * One hour: 60 * 60 * 1,000 = 3,600,000 ms.
 */
private const val TaskEventDurationMillis = 60 * 60 * 1_000L

internal fun MailPreferences.taskCalendarVisible(): Boolean =
    TaskCalendarId in selectedCalendarIds

internal fun taskCalendarId(account: String): String =
    if (account.isEmpty()) TaskCalendarId else "$TaskCalendarId/${account.encodeToByteArray().toHexString()}"

/**
 * Matches by prefix alone, so it also accepts ids whose suffix would not decode to an account.
 */
internal fun isTaskCalendar(id: String): Boolean =
    id == TaskCalendarId || id.startsWith("$TaskCalendarId/")

/**
 * An explicit override wins, and ids without one fall back to defaultVisible.
 */
internal fun isTaskCalendarVisible(
    id: String,
    defaultVisible: Boolean,
    overrides: Map<String, Boolean>,
): Boolean = overrides[id] ?: defaultVisible

/** Adds referenced accounts missing from [accounts], labelled as unavailable. */
internal fun noteReminderAccountChoices(
    accounts: Map<String, String>,
    referencedAccounts: Iterable<String>,
    i18n: MorgaI18n,
): Map<String, String> = accounts + referencedAccounts.asSequence()
    .filter { it.isNotEmpty() && it !in accounts }
    .distinct()
    .sorted()
    .associateWith { account -> i18n.text("notes.reminder_account_unavailable", mapOf("account" to account)) }

/**
 * A null receiver yields an empty set, and both page-level and item-level accounts are gathered.
 */
internal fun AgendaNotes?.referencedReminderAccounts(): Set<String> = buildSet {
    (this@referencedReminderAccounts?.documents.orEmpty()).forEach { page ->
        add(page.reminderAccount)
        page.elements.forEach { item -> add(item.reminderAccount) }
    }
    // The empty string means no account, so it is never offered as a choice.
    remove("")
}

internal fun taskCalendarAccountChoices(
    accounts: Map<String, String>,
    referencedAccounts: Set<String>,
    configuredIds: Iterable<String>,
    i18n: MorgaI18n,
): Map<String, String> = noteReminderAccountChoices(
    accounts = accounts,
    referencedAccounts = referencedAccounts + configuredIds.mapNotNull { id ->
        val encoded = id.removePrefix("$TaskCalendarId/")
        // encoded == id means the prefix was absent, which includes the bare base id; 2,560 hex
        // characters decode to at most 1,280 bytes.
        if (encoded == id || encoded.length !in 2..2_560) return@mapNotNull null
        // Odd-length or non-hex text, or malformed UTF-8, throws here and becomes null.
        val account = runCatching { encoded.hexToByteArray().decodeToString(throwOnInvalidSequence = true) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() && it.length <= 320 && it.none(Char::isISOControl) }
        // Re-encoding must reproduce the id exactly, so uppercase or other non-canonical hex
        // spellings are dropped.
        account?.takeIf { taskCalendarId(it) == id }
    },
    i18n = i18n,
)

internal fun taskCalendarEntries(
    notes: AgendaNotes,
    label: String,
    showCompleted: Boolean = false,
    accountLabels: Map<String, String> = emptyMap(),
    undatedDay: CalendarWindow? = null,
    showReminders: Boolean = false,
): List<TaskCalendarEntry> {
    return agendaEntries(notes.documents, openTaskCount = 0L)
        .filter { showCompleted || it.category != AgendaCategory.DONE }
        .filter { showReminders || it.category != AgendaCategory.REMINDERS }
        .mapNotNull { entry ->
            val undatedStamp = entry.stamp == 0L
            // A stamp of 0 marks an undated task, which is shown only when undatedDay is given;
            // negative stamps are skipped.
            val start = when {
                undatedStamp -> undatedDay?.fromEpochMillis ?: return@mapNotNull null
                // Upper bound keeps start + duration from overflowing.
                entry.stamp in 1..Long.MAX_VALUE - TaskEventDurationMillis -> entry.stamp
                else -> return@mapNotNull null
            }
            val noteId = entry.key.first
            val itemId = entry.key.second.ifEmpty { null }
            // Example: a page-level entry gives "task:n1", and item i7 on that page gives
            // "task:n1:i7".
            val uid = if (itemId == null) "task:$noteId" else "task:$noteId:$itemId"
            val calendarId = taskCalendarId(entry.account)
            val title = if (entry.category == AgendaCategory.DONE) "\u2713 ${entry.title}" else entry.title
            // requireNotNull cannot fail here, because undated entries without a window already
            // returned null; a dated start of 1,000 ends at 3,601,000.
            val end = if (undatedStamp) requireNotNull(undatedDay).toEpochMillis else start + TaskEventDurationMillis
            // sourceName prefers the account's label, then the raw account, then label for the
            // empty account.
            TaskCalendarEntry(
                event = CalendarEvent(
                    uid = uid,
                    calendarId = calendarId,
                    title = title,
                    description = "",
                    location = "",
                    startEpochMillis = start,
                    endEpochMillis = end,
                    timeZoneId = "",
                    "",
                    emptyList(),
                    0,
                    origin = CalendarEventOrigin.MORGA_LOCAL,
                    sourceName = accountLabels[entry.account] ?: entry.account.ifEmpty { label },
                ),
                target = NotePageTarget(notes.scope, noteId, itemId),
                undated = undatedStamp,
            )
        }
}
