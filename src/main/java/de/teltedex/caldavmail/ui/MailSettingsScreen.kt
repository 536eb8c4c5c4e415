package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountProvider
import de.teltedex.caldavmail.domain.MicrosoftMailCredentialStore
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.normalizeSyncIntervalMinutes
import de.teltedex.caldavmail.domain.platformSecureTextStorage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The mail settings (AppSection.MAIL_SETTINGS) of the workspace's active account: sender aliases
 * and their signatures, folder roles, new-mail notifications and the background sync interval,
 * Google/Microsoft sign-in, collected addresses and the battery exemption the background sync
 * needs. Every change is stored at once through the same [state] the mail workspace uses, which
 * also reschedules the background sync.
 */
@Composable
fun MailSettingsScreen(
    state: MailWorkspaceState,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val account = state.activeAccount
    var backgroundSetup by remember { mutableStateOf(false) }
    var googleSignIn by remember { mutableStateOf(false) }
    var microsoftSignIn by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Each change applies to the stored account, not to the copy this page was drawn from,
    // so two quick changes both stay.
    fun save(change: (AccountDraft) -> AccountDraft) {
        val key = account?.accountKey() ?: return
        scope.launch {
            try {
                state.updateAccount(key, change)
                error = null
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                error = safeUiError(failure)
            }
        }
    }

    Column(
        modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(sectionTitle(de.teltedex.caldavmail.domain.AppSection.MAIL_SETTINGS), style = MaterialTheme.typography.titleLarge)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (account == null) {
            Text(tr("mail.no_account"))
        } else {
            Text(account.emailAddress, style = MaterialTheme.typography.titleMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr("account.notify_new_mail"), Modifier.weight(1f))
                Switch(
                    checked = account.notifyNewMail,
                    onCheckedChange = { save { stored -> stored.copy(notifyNewMail = it) } },
                    modifier = Modifier.testTag("settings-notify"),
                )
            }
            var interval by remember(account.accountKey()) { mutableStateOf(account.mailSyncIntervalMinutes.toString()) }
            OutlinedTextField(
                interval,
                { typed ->
                    interval = typed
                    typed.toIntOrNull()?.let { save { stored -> stored.copy(mailSyncIntervalMinutes = normalizeSyncIntervalMinutes(it)) } }
                },
                Modifier.fillMaxWidth().testTag("settings-interval"),
                label = { Text(tr("account.sync_interval_minutes")) },
            )
            OutlinedButton(onClick = { backgroundSetup = true }) { Text(tr("mail.background_setup")) }
            HorizontalDivider()
            MailAliasesSettings(account.emailAddress, account.mailAliases) { aliases -> save { stored -> stored.copy(mailAliases = aliases) } }
            HorizontalDivider()
            AccountMailboxMapping({ account }, state.reader, account.mailboxOverrides) { overrides -> save { stored -> stored.copy(mailboxOverrides = overrides) } }
            HorizontalDivider()
            when (account.provider) {
                AccountProvider.GOOGLE -> OutlinedButton(onClick = { googleSignIn = true }) { Text(tr("account.google_sign_in")) }
                AccountProvider.MICROSOFT -> OutlinedButton(onClick = { microsoftSignIn = true }) { Text(tr("account.microsoft_sign_in")) }
                else -> Unit
            }
            CollectedMailAddressSetting()
            HorizontalDivider()
            OutlinedButton(
                onClick = { removing = true },
                modifier = Modifier.testTag("settings-remove-account"),
            ) { Text(tr("account.remove")) }
        }
    }
    // The first commit's removal question: it stops the account's device calendars (kept or
    // deleted, as chosen) before the account goes.
    if (removing && account != null) {
        DavDeviceCalendarAccountRemovalDialog(account, false, { removing = false }) {
            removing = false
            scope.launch { state.removeAccount(account) }
        }
    }
    if (backgroundSetup) MailBackgroundSetupPrompt(onDismiss = { backgroundSetup = false })
    if (googleSignIn && account != null) {
        GoogleMailSignInDialog(account, onDismiss = { googleSignIn = false }, onLinked = { googleSignIn = false })
    }
    if (microsoftSignIn && account != null) {
        MicrosoftMailSignInDialog(
            account,
            remember { MicrosoftMailCredentialStore(platformSecureTextStorage()) },
            onDismiss = { microsoftSignIn = false },
            onLinked = { microsoftSignIn = false },
        )
    }
}
