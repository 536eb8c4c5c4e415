/*
 * Reads and writes Compose state holders through one small forwarding function per holder. Reading
 * a value during composition subscribes the caller to changes, and a setter's write schedules
 * those readers to recompose.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent

// Read and write helpers for the state that rememberInvitationEvents keeps.

private fun sessionRevisionValue(sessionRevision: State<Long>): Long =
    sessionRevision.value

private fun accountsValue(accounts: MutableState<List<AccountDraft>>): List<AccountDraft> =
    accounts.value

private fun setAccountsValue(accounts: MutableState<List<AccountDraft>>, list: List<AccountDraft>) {
    accounts.value = list
}

private fun idsValue(ids: MutableState<Set<String>>): Set<String> =
    ids.value

private fun setIdsValue(ids: MutableState<Set<String>>, set: Set<String>) {
    ids.value = set
}

private fun optionsFailedValue(optionsFailed: MutableState<Boolean>): Boolean =
    optionsFailed.value

private fun setOptionsFailedValue(optionsFailed: MutableState<Boolean>, failed: Boolean) {
    optionsFailed.value = failed
}

/**
 * The holder is nullable, so null is a third state that callers must handle apart from false.
 */
private fun refreshValue(refresh: MutableState<Boolean?>): Boolean? =
    refresh.value

private fun setRefreshValue(refresh: MutableState<Boolean?>, value: Boolean?) {
    refresh.value = value
}

/**
 * Internal, unlike the private helpers, so other code in this module can read and replace the
 * preview data.
 */
internal fun localValue(local: MutableState<InvitationPreviewData>): InvitationPreviewData =
    local.value

internal fun setLocalValue(local: MutableState<InvitationPreviewData>, data: InvitationPreviewData) {
    local.value = data
}

/**
 * Null is distinct from any Result, so it is not the same as a failed Result.
 */
private fun teamEventsValue(teamEvents: State<Result<List<CalendarEvent>>?>): Result<List<CalendarEvent>>? =
    teamEvents.value

private fun timedOutValue(timedOut: MutableState<Boolean>): Boolean =
    timedOut.value

private fun setTimedOutValue(timedOut: MutableState<Boolean>, value: Boolean) {
    timedOut.value = value
}
