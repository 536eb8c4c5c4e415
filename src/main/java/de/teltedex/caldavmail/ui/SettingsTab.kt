/*
 * Names the seven settings tabs, in declaration order.
 */
package de.teltedex.caldavmail.ui

internal enum class SettingsTab {
    ACCOUNTS,
    EMAIL,
    CALENDAR,
    CONTACTS,
    NOTES,
    MORGA,
    ADMIN,
}
