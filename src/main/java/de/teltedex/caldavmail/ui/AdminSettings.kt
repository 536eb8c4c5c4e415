/*
 * Builds the admin part of a settings list: it adds entries to a lazy list based on the member's
 * role, and admins get an accounts editor and a translation section. The accounts editor loads
 * accounts from the controller and keeps the loaded list, the selected id, a busy flag, status
 * keys and an error key in remembered state. Edits made in the form go back to the controller as
 * one role-and-plan update. The returned account then replaces its entry in the list. Failures are
 * turned into translation keys by adminErrorKey, and all visible text goes through tr.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.CloudSignInRequired
import de.teltedex.caldavmail.domain.MorgaAccountMembership
import de.teltedex.caldavmail.domain.MorgaAdminAccount
import de.teltedex.caldavmail.domain.MorgaAdminFailure
import de.teltedex.caldavmail.domain.MorgaCloudController

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Only the exact role strings "admin" and "manager" add entries. Any other role, including an
 * unexpected spelling, adds nothing to the list.
 */
fun LazyListScope.adminSettings(
    controller: MorgaCloudController,
    membership: MorgaAccountMembership,
    sections: SettingsDisclosureGroup,
) = when (membership.role) {
    "admin" -> {
        settingsDisclosure("admin.translation.accounts", sections) {
            item {
                // Keying on the user id drops the remembered state when the signed-in user
                // changes, so a fresh load runs for the new id.
                key(membership.userId) {
                    AdminAccountsSettings(controller, membership)
                }
            }
        }
        settingsDisclosure("admin.translation.title", sections) {
            item {
                key(membership.userId) {
                    AdminTranslationSettings(controller, membership.userId)
                }
            }
        }
    }

    "manager" ->
        item {
            // Managers get a single item with the forbidden text instead of either section.
            Text(tr("admin.forbidden"))
        }

    else -> Unit
}

@Composable
private fun AdminAccountsSettings(
    controller: MorgaCloudController,
    membership: MorgaAccountMembership,
) {
    val scope = rememberCoroutineScope()
    var accounts by remember { mutableStateOf<List<MorgaAdminAccount>>(emptyList()) }
    var selectedUserId by remember { mutableStateOf<String?>(null) }
    // Busy starts true so the reload button is disabled and the loading text shows until the first
    // load finishes.
    var busy by remember { mutableStateOf(true) }
    var status by remember { mutableStateOf<List<String>>(emptyList()) }
    var errorKey by remember { mutableStateOf<String?>(null) }

    // Clears old messages, fetches the list for the acting user, then repairs the selection. The
    // finally block always clears busy, even on failure.
    suspend fun reload() {
        busy = true
        status = emptyList()
        errorKey = null
        try {
            accounts = controller.listAdminAccounts(membership.userId)
            // Keeps the current selection if that id is still listed, and otherwise picks the
            // first account. On the first load the id is null, so the first id is chosen; an empty
            // list leaves the selection null.
            if (accounts.none { it.id == selectedUserId }) selectedUserId = accounts.firstOrNull()?.id
            if (accounts.isEmpty()) status = listOf("admin.empty")
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // Clearing the list makes the selected lookup below return null, which hides the form
            // after a failed load.
            accounts = emptyList()
            errorKey = adminErrorKey(failure)
        } finally {
            busy = false
        }
    }
    // Runs once each time this composable enters composition, which with the key above means once
    // per user id.
    LaunchedEffect(Unit) { reload() }
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedButton(onClick = { scope.launch { reload() } }, enabled = !busy) {
            Text(tr("common.reload"))
        }
        // Looked up again on every recomposition, so it is null whenever the list is empty or the
        // selected id is gone.
        val selected = accounts.firstOrNull { it.id == selectedUserId }
        if (selected != null) {
            AdminSelection(
                label = tr("admin.user"),
                selected = selected.id,
                enabled = !busy,
                options = accounts.map { it.id to it.label() },
            ) {
                // Switching accounts clears messages left over from the previous account.
                selectedUserId = it
                errorKey = null
                status = emptyList()
            }
            AdminAccountForm(
                account = selected,
                ownAccount = selected.id == membership.userId,
                enabled = !busy,
            ) { role, plan ->
                busy = true
                status = emptyList()
                errorKey = null
                scope.launch {
                    try {
                        val updated = controller.updateAdminAccount(
                            actorUserId = membership.userId,
                            account = selected,
                            role = role,
                            plan = plan,
                        )
                        // Replaces only the entry with the same id and keeps the list order. The
                        // new account value also resets the form's remembered choices to what was
                        // saved.
                        accounts = accounts.map { if (it.id == updated.id) updated else it }
                        // All three status keys are shown after any successful save, whichever
                        // field actually changed.
                        status = listOf(
                            "admin.role_saved",
                            "admin.access_saved",
                            "admin.dek_removed",
                        )
                    } catch (failure: CancellationException) {
                        throw failure
                    } catch (failure: Exception) {
                        errorKey = adminErrorKey(failure)
                    } finally {
                        busy = false
                    }
                }
            }
        } else if (busy) {
            // With no selection and not busy, nothing shows here; the empty status or the error
            // below explains why.
            Text(tr("admin.loading"))
        }
        status.forEach { Text(tr(it)) }
        errorKey?.let { Text(tr(it), color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun AdminAccountForm(
    account: MorgaAdminAccount,
    ownAccount: Boolean,
    enabled: Boolean,
    onSave: (role: String, plan: String) -> Unit,
) {
    // The remembered choices reset whenever a different account value is passed in, for example
    // after a save or a new selection.
    var role by remember(account) { mutableStateOf(account.role) }
    var plan by remember(account) { mutableStateOf(account.plan) }
    // The role cannot be changed on one's own account. Roles other than "user" can only be picked
    // for verified active accounts.
    AdminSelection(
        label = tr("admin.role"),
        selected = role,
        enabled = enabled && !ownAccount,
        options = listOf(
            "user" to tr("admin.role_user"),
            "manager" to tr("admin.role_manager"),
            "admin" to tr("admin.title"),
        ),
        isOptionEnabled = { it == "user" || account.verifiedActive },
    ) { role = it }
    if (ownAccount) {
        Text(tr("admin.own_role"))
    } else if (!account.verifiedActive) {
        Text(tr("admin.inactive_user"))
    }
    AdminSelection(
        label = tr("admin.account_access"),
        selected = plan,
        enabled = enabled,
        options = listOf(
            "free" to tr("access.free"),
            "plus" to tr("access.plus"),
            "abo" to tr("access.abo"),
        ),
    ) { plan = it }
    // Save is enabled only when a choice differs from the stored value. For example, with role
    // "user" and plan "free", picking "plus" enables it.
    Button(
        onClick = { onSave(role, plan) },
        enabled = enabled && (role != account.role || plan != account.plan),
    ) {
        // The label follows enabled, so it reads as loading while the parent is busy.
        Text(tr(if (enabled) "common.save" else "common.loading"))
    }
}

@Composable
fun AdminSelection(
    label: String,
    selected: String,
    options: List<Pair<String, String>>,
    enabled: Boolean,
    isOptionEnabled: (String) -> Boolean = { true },
    onSelected: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Column {
        Text(label, style = MaterialTheme.typography.labelLarge)
        Box {
            OutlinedButton(onClick = { expanded = true }, enabled = enabled) {
                // Shows the label of the matching option, or the raw value if no option matches
                // it.
                Text(
                    options.firstOrNull { it.first == selected }?.second ?: selected,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Combining the flags closes the menu if the control becomes disabled while it is
            // open.
            SettingsDropdownMenu(
                expanded = enabled && expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier.heightIn(max = 360.dp),
                title = label,
            ) {
                options.forEach { (value, optionLabel) ->
                    DropdownMenuItem(
                        text = { Text(optionLabel, maxLines = 2, overflow = TextOverflow.Ellipsis) },
                        onClick = {
                            expanded = false
                            onSelected(value)
                        },
                        enabled = isOptionEnabled(value),
                    )
                }
            }
        }
    }
}

/**
 * A blank display name shows only the email; otherwise it shows "name · email".
 */
private fun MorgaAdminAccount.label(): String = if (displayName.isBlank()) {
    email
} else {
    "$displayName · $email"
}

/**
 * Known MorgaAdminFailure codes map to their own keys. Any other failure, including a
 * MorgaAdminFailure with an unknown code, ends up as session expired when it is
 * CloudSignInRequired and as a generic request failure otherwise.
 */
internal fun adminErrorKey(failure: Exception): String {
    return when ((failure as? MorgaAdminFailure)?.code) {
        "admin_target_inactive" -> "admin.inactive_user"
        "admin_access_conflict" -> "admin.access_conflict"
        "admin_required" -> "admin.forbidden"
        "admin_self_role" -> "admin.own_role"
        "account_not_found" -> "admin.not_found"
        "admin_role_conflict" -> "admin.conflict"
        else -> when (failure) {
            is CloudSignInRequired -> "webdb.session_expired"
            else -> "status.request_failed"
        }
    }
}
