/*
 * Per-workspace sidebar flags: by default the sidebar is shown and reminders are hidden.
 */
package de.teltedex.caldavmail.ui

data class AgendaSidebarOptions(
    val enabled: Boolean = true,
    val showReminders: Boolean = false,
)
