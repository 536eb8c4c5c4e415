/*
 * Reports whether the given account still resolves, via currentAccountForInboxRefresh, against the
 * current account list, so an inbox refresh can go ahead.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.currentAccountForInboxRefresh

internal suspend fun refreshMailboxAccountAvailable(
    account: AccountDraft,
    accountsState: MutableState<List<AccountDraft>>
): Boolean = currentAccountForInboxRefresh(account, accountsState.value) != null
