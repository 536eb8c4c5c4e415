/*
 * Maps each task status to its matching AgendaCategory and a label key.
 */
package de.teltedex.caldavmail.ui

enum class AgendaTaskStatus(val category: AgendaCategory, val label: String) {
    UPCOMING(AgendaCategory.UPCOMING, "agenda.upcoming_tasks"),
    DUE(AgendaCategory.DUE, "agenda.due_tasks"),
    DONE(AgendaCategory.DONE, "agenda.done_tasks"),
}
