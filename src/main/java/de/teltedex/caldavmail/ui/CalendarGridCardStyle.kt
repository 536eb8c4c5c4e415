/*
 * Enumerates the four card styles a calendar grid entry can take.
 */
package de.teltedex.caldavmail.ui

enum class CalendarGridCardStyle {
    BUSY,
    FREE,
    TENTATIVE,
    DECLINED,
}
