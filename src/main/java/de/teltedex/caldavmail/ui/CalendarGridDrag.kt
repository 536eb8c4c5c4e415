/*
 * Enumerates three calendar grid drag kinds: move, start and end.
 */
package de.teltedex.caldavmail.ui

enum class CalendarGridDrag {
    MOVE,
    START,
    END,
}
