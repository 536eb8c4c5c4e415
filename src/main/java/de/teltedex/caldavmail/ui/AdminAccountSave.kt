/*
 * Saves an account's role and plan through the controller and writes the outcome into Compose
 * state. The returned account replaces the list entry with the same id. A status key is added only
 * for each field that differs from the selected account, so an unchanged role adds no role
 * message. Busy is reset on every outcome.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CloudSignInRequired
import de.teltedex.caldavmail.domain.MorgaAccountMembership
import de.teltedex.caldavmail.domain.MorgaAdminAccount
import de.teltedex.caldavmail.domain.MorgaAdminFailure
import de.teltedex.caldavmail.domain.MorgaCloudController
import java.util.concurrent.CancellationException

private suspend fun adminAccountSave(
    controller: MorgaCloudController,
    membership: MorgaAccountMembership,
    selected: MorgaAdminAccount,
    role: String,
    plan: String,
    accounts: MutableState<List<MorgaAdminAccount>>,
    statusKeys: MutableState<List<String>>,
    errorKey: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val updated = controller.updateAdminAccount(membership.userId, selected, role, plan)
        accounts.value = accounts.value.map { if (it.id == updated.id) updated else it }
        statusKeys.value = buildList {
            if (role != selected.role) add("admin.saved")
            if (plan != selected.plan) add("admin.access_saved")
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as an error.
        throw cancelled
    } catch (failure: Exception) {
        errorKey.value = adminErrorKey(failure)
        if (failure is MorgaAdminFailure || failure is CloudSignInRequired) accounts.value = emptyList()
    } finally {
        busy.value = false
    }
}
