/*
 * Two account presets: mail with calendar, or calendar only.
 */
package de.teltedex.caldavmail.domain

/** Account presets. */
enum class AccountCategory {
    MAIL_AND_CALENDAR,
    CALENDAR_ONLY,
}
