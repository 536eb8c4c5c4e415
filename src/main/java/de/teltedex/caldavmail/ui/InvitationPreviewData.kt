/*
 * Immutable preview state whose defaults describe an unloaded, unfailed preview with no events.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

data class InvitationPreviewData(
    val events: List<CalendarEvent> = emptyList(),
    val ready: Boolean = false,
    val failed: Boolean = false,
    val stored: List<CalendarEvent> = emptyList(),
)
