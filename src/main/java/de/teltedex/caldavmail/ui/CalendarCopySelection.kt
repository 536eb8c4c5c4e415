/*
 * Bundles the state of copying to chosen dates (selected and saved dates, target, save and error
 * status) with its toggle, confirm and retry callbacks.
 */
package de.teltedex.caldavmail.ui

private data class CalendarCopySelection(
    val dates: Set<String>,
    val savedDates: Set<String>,
    val selectedTimeLabel: String?,
    val targetName: String,
    val multiple: Boolean,
    val saving: Boolean,
    val canSave: Boolean,
    val error: String?,
    val followUpError: String?,
    val toggleDate: (String) -> Unit,
    val confirm: () -> Unit,
    val retryFollowUp: () -> Unit,
)
