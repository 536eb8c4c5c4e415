/*
 * Reloads the admin account list by passing every argument unchanged, in the same order, to
 * reloadAdminAccounts, including the busy flag, status keys, error key and selected id.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaAccountMembership
import de.teltedex.caldavmail.domain.MorgaAdminAccount
import de.teltedex.caldavmail.domain.MorgaCloudController

private suspend fun adminAccountsReload(
    controller: MorgaCloudController,
    membership: MorgaAccountMembership,
    busy: MutableState<Boolean>,
    statusKeys: MutableState<List<String>>,
    errorKey: MutableState<String>,
    accounts: MutableState<List<MorgaAdminAccount>>,
    selectedId: MutableState<String>,
) = reloadAdminAccounts(controller, membership, busy, statusKeys, errorKey, accounts, selectedId)
