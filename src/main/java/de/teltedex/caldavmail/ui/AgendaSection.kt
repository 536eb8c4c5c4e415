/*
 * Lists the three agenda sections (events, reminders and tasks), each with a label key.
 */
package de.teltedex.caldavmail.ui

enum class AgendaSection(val label: String) {
    EVENTS("agenda.events"),
    REMINDERS("agenda.reminders"),
    TASKS("agenda.tasks"),
}
