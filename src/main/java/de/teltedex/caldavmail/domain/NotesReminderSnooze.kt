/*
 * Holds per-reminder snooze deadlines in memory: postpone sets now plus minutes times 60,000 ms,
 * and select ranks non-dismissed entries by that deadline or else their own stamp.
 */
package de.teltedex.caldavmail.domain

class NotesReminderSnooze {
    private val until = mutableMapOf<NotesReminderKey, Long>()

    fun postpone(key: NotesReminderKey, minutes: Int, now: Long) {
        require(minutes in calendarSnoozeMinutes)
        // Five minutes at now 1,000 stores 301,000 as the deadline.
        until[key] = now + minutes * 60_000L
    }

    // Returns the earliest due entry and the time of the next upcoming one.
    fun select(entries: List<NotesReminderEntry>, dismissed: Set<NotesReminderKey>, now: Long): Pair<NotesReminderEntry?, Long?> {
        until.keys.retainAll(entries.map { it.key }.toHashSet())
        val pending = entries.filterNot { it.key in dismissed }
            .sortedBy { until[it.key] ?: it.key.stamp }
        return pending.firstOrNull { (until[it.key] ?: it.key.stamp) <= now } to
            pending.firstOrNull { (until[it.key] ?: it.key.stamp) > now }?.let { until[it.key] ?: it.key.stamp }
    }
}
