/*
 * Builds the account to save after a connection check and hands it to onAccountSaved, then hides
 * the form. This happens only while the form is visible and its version still equals
 * signatureFormVersion, so a result for an older form is dropped. When calendar access is off or
 * unavailable, the draft is saved unchanged. Otherwise the draft is used as is after a service
 * check, or it gets a reused verified calendar or a freshly discovered one. readingSignature is
 * reset in finally on every path, including the early return and exceptions.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountCalendarDiscovery
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailAccountConnectionResult
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.withCalDavConnectionOf

internal suspend fun saveCurrentAccountAfterCheck(
    draft: AccountDraft,
    checkedServices: MailAccountConnectionResult?,
    formVisible: MutableState<Boolean>,
    formVersion: Int,
    signatureFormVersion: MutableState<Int>,
    onAccountSaved: (AccountDraft) -> Unit,
    readingSignature: MutableState<Boolean>,
    calendarMailAccess: Boolean,
    proposedCalendarEndpoint: MutableState<String>,
    verifiedNewCalendar: MutableState<AccountDraft?>,
    calendarDiscovery: AccountCalendarDiscovery,
) {
    try {
        if (!calendarMailAccess || !defaultMorgaCloudController().calendarMailAccessAvailable()) {
            if (formVisible.value && signatureFormVersion.value == formVersion) {
                onAccountSaved(draft)
                formVisible.value = false
            }
            return
        }
        // A previously verified calendar is only reused when it was checked with the same login.
        val verified = verifiedNewCalendar.value?.takeIf { calendarDraft ->
            val sameUser = calendarDraft.emailAddress == draft.emailAddress &&
                calendarDraft.password == draft.password
            val sameLogin =
                calendarDraft.authentication == draft.authentication
            sameUser && sameLogin
        }
        val accountToSave = when {
            checkedServices != null -> draft
            // Takes the verified calendar's CalDAV connection but keeps the draft's own default
            // invitation calendar, and marks the calendar to be split on save.
            verified != null -> draft.withCalDavConnectionOf(verified).copy(
                defaultInvitationCalendarUrl = draft.defaultInvitationCalendarUrl,
                splitLinkedCalendarOnSave = true,
            )
            else -> discoverLinkedCalendar(
                calendarDiscovery,
                proposedCalendarEndpoint,
                draft,
            )
        }
            .let { saved ->
                if (saved.splitLinkedCalendarOnSave || saved.defaultNewEventCalendarUrl.isNotBlank()) {
                    saved
                } else {
                    // With no split and no default new-event calendar, both default fields get
                    // fixed local values, so the default is never blank.
                    saved.copy(defaultNewEventCalendarAccountEmail = "@morga.local", defaultNewEventCalendarUrl = "morga://local")
                }
            }
        if (formVisible.value && signatureFormVersion.value == formVersion) {
            onAccountSaved(accountToSave)
            formVisible.value = false
        }
    } finally {
        readingSignature.value = false
    }
}
