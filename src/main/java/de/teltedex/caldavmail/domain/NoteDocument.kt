/*
 * Models a note page and its paragraph elements, and works out from the task state and reminder
 * times which reminder counts, whether a marker shows and whether anything is due. Every check
 * compares against a now value supplied by the caller.
 */
package de.teltedex.caldavmail.domain

data class NoteDocument(
    val id: String,
    val type: String,
    val parent: String = "",
    val title: String,
    val checklist: Boolean = false,
    val reminder: Long = 0,
    val elements: List<NoteElement> = emptyList(),
    val baseline: String? = null,
    val task: NoteTask? = null,
    val childOrder: List<String> = emptyList(),
    val reminderAccount: String = "",
    val dismissedReminder: Long = 0
) {
    /**
     * A done task drops the page reminder entirely, and 0 means no reminder.
     */
    val activePageReminder: Long
        get() = if (task == NoteTask.DONE) 0 else reminder

    /**
     * Dismissal hides only that exact time: a reminder of 500 dismissed at 500 gives 0, but moving
     * it to 600 makes it active again.
     */
    val activeAlarmReminder: Long
        get() = if (activePageReminder == dismissedReminder) 0 else activePageReminder

    val hasActiveReminder: Boolean
        get() = activeAlarmReminder > 0 || elements.any { it.activeAlarmReminder > 0 }

    /**
     * An open task whose reminder was dismissed still shows the marker once that time has passed;
     * elements are checked in task mode when the page is a checklist or the element is a task.
     */
    fun hasReminderMarker(now: Long): Boolean =
        (activePageReminder > 0 &&
            (if (task == NoteTask.OPEN && dismissedReminder > 0) activePageReminder <= now else activeAlarmReminder > 0)) ||
            elements.any { it.hasReminderMarker(now, checklist || it.isTask) }

    val hasTask: Boolean
        get() = task != null || elements.any(NoteElement::isTask)

    fun due(now: Long): Boolean {
        // Open tasks stay due despite dismissal, while otherwise dismissal hides the page
        // reminder.
        val page = if (task == NoteTask.OPEN) activePageReminder else activeAlarmReminder
        return page in 1..now || elements.any {
            val effective = when {
                // Checked elements are never due, and checklist or task items use their raw
                // reminder, ignoring dismissal.
                it.checked -> 0L
                checklist || it.isTask -> it.reminder
                else -> it.activeAlarmReminder
            }
            effective in 1..now
        }
    }
    // Reuses elements with identical text first, then the unassigned element at the same position, else creates one
    fun withText(text: String): NoteDocument {
        val lines = text.split('\n')
        val assigned = mutableSetOf<String>()
        // Each element is claimed at most once, so two equal lines take two distinct elements.
        val exact = lines.map { line ->
            elements.firstOrNull { it.text == line && it.id !in assigned }?.also { assigned.add(it.id) }
        }
        val result = lines.mapIndexed { index, line ->
            exact[index] ?: elements.getOrNull(index)?.takeIf { it.id !in assigned }
                ?.also { assigned.add(it.id) }?.copy(text = line)
                ?: NoteElement(newCalendarRecordId(), line)
        }
        // Unclaimed elements are dropped, so losing one that carries a reminder or task raises
        // IllegalArgumentException instead.
        require(
            elements.none { it.id !in assigned && (it.reminder > 0 || it.isTask) }
        ) { "Bitte die Aufgabe oder Erinnerung am Absatz vor dem Löschen entfernen." }
        return copy(elements = result)
    }
}
