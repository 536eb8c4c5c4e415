package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.accountKey

/**
 * Returns whether background polling may publish its result: the poll must
 * still be the current one and the account's mailbox mutation revision must
 * be unchanged since the poll started.
 */
internal fun isPollingResultCurrent(
    pollingAccount: AccountDraft,
    pollingInterval: Int,
    accounts: MutableState<List<AccountDraft>>,
    mailboxMutationRevisions: Map<String, Int>,
    mutationRevision: Int?,
): Boolean = isCurrentPoll(pollingAccount, pollingInterval, accounts) &&
    mailboxMutationRevisions[accountKey(pollingAccount)] == mutationRevision
