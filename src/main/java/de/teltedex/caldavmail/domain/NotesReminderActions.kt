/*
 * Rewrites notes documents for reminder changes and returns new copies. Turning a reminder off
 * targets the page or one element. It returns null when the key is not the reminder that is
 * currently alarming, so callers can tell that nothing matched. The edit merge keeps the reminder
 * fields from a stored copy wherever the edit left the reminder date as it was.
 */
package de.teltedex.caldavmail.domain

internal fun NoteDocument.withReminderOff(
    key: NotesReminderKey,
): NoteDocument? {
    if (type != "notes.page" || id != key.pageId || key.stamp <= 0L) {
        return null
    }
    val elementId = key.elementId
    if (elementId == null) {
        // A key whose stamp differs from the current alarm is stale, so the document is left
        // alone.
        if (activeAlarmReminder != key.stamp) return null
        // An open task keeps its date and records the dismissed stamp. Anything else has both its
        // reminder date and dismissed stamp set to 0.
        return if (task == NoteTask.OPEN) {
            copy(dismissedReminder = key.stamp)
        } else {
            copy(reminder = 0L, dismissedReminder = 0L)
        }
    }
    val target = elements.firstOrNull {
        it.id == key.elementId && it.activeAlarmReminder == key.stamp
    } ?: return null
    val updated = elements.map {
        when {
            it.id != target.id -> it
            // Elements on checklist pages and task elements keep their date and are only marked
            // dismissed.
            checklist || it.isTask ->
                it.copy(dismissedReminder = key.stamp)
            else ->
                it.copy(reminder = 0L, dismissedReminder = 0L)
        }
    }
    return copy(elements = updated)
}

internal fun NoteDocument.followUnchangedReminderDates(
    base: NoteDocument,
    stored: NoteDocument,
    edited: NoteDocument = this,
): NoteDocument {
    // If the edit kept the base reminder, the stored values win. For example, base 100, edited 100
    // and stored 200 gives 200. If the edit changed it to 300, this copy's value is kept.
    val reminder = if (edited.reminder == base.reminder) stored.reminder
        else this.reminder
    val dismissed = if (edited.reminder == base.reminder) stored.dismissedReminder
        else this.dismissedReminder
    val applied = copy(
        elements = elements.map { element ->
            val before = base.elements.firstOrNull { it.id == element.id }
            val current = stored.elements.firstOrNull { it.id == element.id }
            val submitted = edited.elements.firstOrNull { it.id == element.id }
            when {
                // An element missing from the base, stored or edited version is kept exactly as it
                // is in this copy.
                before == null || current == null || submitted == null ->
                    element
                submitted.reminder != before.reminder ->
                    element
                else -> element.copy(
                    reminder = current.reminder,
                    dismissedReminder = current.dismissedReminder,
                )
            }
        },
    )
    return applied.copy(reminder = reminder, dismissedReminder = dismissed)
}
