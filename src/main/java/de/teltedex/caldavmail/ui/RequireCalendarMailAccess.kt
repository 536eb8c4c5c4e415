package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController

/**
 * Runs before a calendar save or answer that sends mail, so a refusal leaves nothing half-saved:
 * calendar mail is part of the cloud plan the controller reports (calendarMailAccessAvailable).
 */
internal suspend fun requireCalendarMailAccess(controller: MorgaCloudController, i18n: MorgaI18n) {
    check(controller.calendarMailAccessAvailable()) { i18n.text("calendar.mail_access_required") }
}
