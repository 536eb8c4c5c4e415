/*
 * Lists the four agenda groups: reminders, upcoming, due and done.
 */
package de.teltedex.caldavmail.ui

enum class AgendaCategory {
    REMINDERS,
    UPCOMING,
    DUE,
    DONE,
}
