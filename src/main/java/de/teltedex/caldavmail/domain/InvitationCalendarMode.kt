/*
 * Defines two modes: always use the selected calendar, or ask every time.
 */
package de.teltedex.caldavmail.domain

enum class InvitationCalendarMode {
    ALWAYS_USE_SELECTED,
    ASK_EVERY_TIME,
}
