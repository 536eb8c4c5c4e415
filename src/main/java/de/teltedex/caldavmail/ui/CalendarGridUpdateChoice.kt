/*
 * Lists the choices for saving a grid edit: save, send update, or cancel.
 */
package de.teltedex.caldavmail.ui

internal enum class CalendarGridUpdateChoice {
    SAVE_ONLY,
    SEND_UPDATE,
    CANCEL
}
