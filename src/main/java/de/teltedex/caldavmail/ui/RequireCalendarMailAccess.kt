package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController

/**
 * Runs before a calendar save or answer that sends mail, so a refusal leaves nothing half-saved.
 * Calendar mail goes out over the user's own mail account; nothing in the code ties it to a MOrga
 * plan (the controller's calendarMailAccessAvailable has no definition), so no cloud rule refuses
 * it here: this stays the one place such a rule would go.
 */
@Suppress("UNUSED_PARAMETER")
internal suspend fun requireCalendarMailAccess(controller: MorgaCloudController, i18n: MorgaI18n) = Unit
