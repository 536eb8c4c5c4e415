/*
 * Decides whether an import goes to the cloud and for which user. Without a sync request and the
 * "abo" plan, it is off. Otherwise a nonblank session id wins, then a nonblank stored id. If
 * neither exists, it throws IllegalStateException carrying signInMessage.
 */
package de.teltedex.caldavmail.ui

suspend fun calendarImportCloudTarget(
    syncRequested: Boolean,
    accountPlan: String?,
    sessionUserId: suspend () -> String?,
    storedUserId: suspend () -> String?,
    signInMessage: String,
): CalendarImportCloudTarget {
    if (!syncRequested || accountPlan != "abo") return CalendarImportCloudTarget(false, null)
    sessionUserId()?.takeIf(String::isNotBlank)?.let {
        return CalendarImportCloudTarget(true, it)
    }
    return CalendarImportCloudTarget(
        enabled = true,
        userId = storedUserId()?.takeIf(String::isNotBlank)
            ?: error(signInMessage),
    )
}
