/*
 * Orders task entries by deadline, title or status, and restores the chosen order from its saved
 * name.
 */
package de.teltedex.caldavmail.ui

enum class AgendaTaskSort(val label: String) {
    DEADLINE("agenda.task_sort_deadline"),
    TITLE("agenda.task_sort_title"),
    STATUS("agenda.task_sort_status"),
    ;

    fun sort(entries: List<AgendaEntry>): List<AgendaEntry> {
        // A zero stamp counts as no deadline and becomes Long.MAX_VALUE, so such tasks sort last.
        val byDeadline = compareBy<AgendaEntry> { if (it.stamp == 0L) Long.MAX_VALUE else it.stamp }
        val byStatus =
            compareBy<AgendaEntry> {
                when (it.category) {
                    AgendaCategory.DUE -> 0
                    AgendaCategory.UPCOMING -> 1
                    AgendaCategory.DONE -> 2
                    AgendaCategory.REMINDERS -> 3
                }
            }
        val comparator = when (this) {
            DEADLINE -> byDeadline
            // Titles compare by their trimmed, uppercased, accent-stripped key, and equal keys
            // fall back to deadline.
            TITLE -> compareBy<AgendaEntry> { alphabeticalSortKey(it.title) }.then(byDeadline)
            STATUS -> byStatus.then(byDeadline)
        }
        return entries.sortedWith(comparator)
    }

    companion object {
        /**
         * A null or unknown saved name falls back to DEADLINE.
         */
        fun restore(saved: String?): AgendaTaskSort = entries.find { it.name == saved } ?: DEADLINE
    }
}
