package de.teltedex.caldavmail.domain

data class NoteElement(
    val id: String,
    val text: String = "",
    val checked: Boolean = false,
    val reminder: Long = 0L,
    val richText: String = "",
    val reminderAccount: String = "",
    val isTask: Boolean = false,
    val dismissedReminder: Long = 0L,
) {
    // Unchecked elements whose reminder has not been dismissed keep it; otherwise 0.
    val activeAlarmReminder: Long
        get() = if (checked || reminder == dismissedReminder) 0L else reminder

    /**
     * Checked elements and non-positive reminders never show a marker; asTask lets callers treat
     * any element as a task.
     */
    fun hasReminderMarker(
        now: Long,
        asTask: Boolean = isTask,
    ): Boolean = if (checked || reminder <= 0L) {
        false
    } else if (asTask && dismissedReminder > 0L) {
        // Tasks with a dismissed reminder show the marker only once the reminder is due.
        reminder <= now
    } else {
        activeAlarmReminder > 0L
    }
}
