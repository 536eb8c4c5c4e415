/*
 * Shows and edits the mail settings of the workspace's active account in one lazy list, with its
 * dialogs drawn below the list whenever their flags are set. The account form keeps every field in
 * its own remembered state; these are filled from the stored account once, when the form's section
 * opens, and typed() lays them over a copy of the stored account. testAndSave checks IMAP and SMTP
 * with that copy, stops at the first failing service, and only after both pass hands the verified
 * draft to saveCurrentAccountAfterCheck. Every other control goes through save(), which passes a
 * change function to state.updateAccount, so the change is applied to whatever account is stored
 * at that moment.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountCategory
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.ConnectionCheckState
import de.teltedex.caldavmail.domain.ConnectionTestSummary
import de.teltedex.caldavmail.domain.MailSignatureUsage
import de.teltedex.caldavmail.domain.AccountProvider
import de.teltedex.caldavmail.domain.MicrosoftMailCredentialStore
import de.teltedex.caldavmail.domain.MorgaLocalCalendar
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.mailProviderSetupHint
import de.teltedex.caldavmail.domain.normalizeSyncIntervalMinutes
import de.teltedex.caldavmail.domain.platformSecureTextStorage
import de.teltedex.caldavmail.domain.requiresMailOAuthAuthorization
import de.teltedex.caldavmail.domain.testMailAccountConnections
import de.teltedex.caldavmail.domain.withVerifiedMailServices
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The mail settings (AppSection.MAIL_SETTINGS) of the workspace's active account, the first
 * commit's account settings page: its account form (servers, login and signature, in the section
 * accountSettingsSection names, tested before it is saved), sender aliases, folder roles, new-mail
 * notifications and the background sync interval, Google/Microsoft sign-in, collected addresses and
 * the battery exemption the background sync needs. Each setting applies to the stored account
 * through the same [state] the mail workspace uses (updateAccountSettings), which also reschedules
 * the background sync.
 */
@Composable
fun MailSettingsScreen(
    state: MailWorkspaceState,
    modifier: Modifier = Modifier,
) {
    // Every update, test and save on this page is launched here, so such jobs end when the page
    // leaves composition.
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    // Read at each composition; the callbacks below keep the account of the composition that drew
    // them, and save() takes only its key from it.
    val account = state.activeAccount
    // These flags open the setup prompt, the sign-in dialogs and the removal question that are
    // drawn after the list.
    var backgroundSetup by remember { mutableStateOf(false) }
    var googleSignIn by remember { mutableStateOf(false) }
    var microsoftSignIn by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf(false) }
    // The stored accounts are read here as in MAIL, which the app may never have opened.
    LaunchedEffect(state) { if (state.activeAccount == null) state.loadAccounts() }

    // Each change applies to the stored account, not to the copy this page was drawn from,
    // so two quick changes both stay.
    val onAccountSettingsUpdate: (String, (AccountDraft) -> AccountDraft) -> Unit = { key, change ->
        scope.launch { state.updateAccount(key, change, i18n) }
    }
    // Without an active account the change is dropped and nothing is launched.
    fun save(change: (AccountDraft) -> AccountDraft) {
        val key = account?.accountKey() ?: return
        onAccountSettingsUpdate(key, change)
    }

    // The account form: open while its section is, on the stored account as it was when opened.
    val sections = remember { SettingsDisclosureGroup() }
    // Chooses the form's section through accountSettingsSection; until the form is first filled it
    // stays MAIL_AND_CALENDAR, and it follows the account's category after that.
    val formCategory = remember { mutableStateOf(AccountCategory.MAIL_AND_CALENDAR) }
    val formVisible = remember { mutableStateOf(false) }
    // Goes up on every fill of the form; testAndSave reads it before its checks and hands that
    // value, together with this state, to saveCurrentAccountAfterCheck.
    val formVersion = remember { mutableStateOf(0) }
    // Acts as the busy flag of a test-and-save: it disables the form's buttons from the start of a
    // check until a failure clears it or the save step takes it over.
    val readingSignature = remember { mutableStateOf(false) }
    // Set to the account's key on each fill and passed to TestConnectionsAction.
    val editingAccountEmail = remember { mutableStateOf<String?>(null) }
    val mailboxStatus = remember { mutableStateOf("") }
    val testing = remember { mutableStateOf(false) }
    // Holds the tested draft with its summary; only the summary is drawn, as three result cards.
    val testResult = remember { mutableStateOf<Pair<AccountDraft, ConnectionTestSummary>?>(null) }
    // The label and state of the first service that failed in testAndSave; cleared on every fill
    // and at the start of every test.
    val failedCheck = remember { mutableStateOf<Pair<String, ConnectionCheckState>?>(null) }
    val discoveringCalendars = remember { mutableStateOf(false) }
    val calendarCollections = remember { mutableStateOf(emptyList<CalendarCollection>()) }
    // Together with newEventCalendarAccount this names the linked calendar; both must match an
    // option for its name to show.
    val defaultInvitationCalendarUrl = remember { mutableStateOf("") }
    // The account's linked calendar: its choice menu and the account its calendar belongs to.
    val calendarMenuOpen = remember { mutableStateOf(false) }
    val newEventCalendarAccount = remember { mutableStateOf("") }
    // These two are only handed to saveCurrentAccountAfterCheck and are not read anywhere else on
    // this page.
    val proposedCalendarEndpoint = remember { mutableStateOf("") }
    val verifiedNewCalendar = remember { mutableStateOf<AccountDraft?>(null) }
    // A blank HTML part is kept as null, so the signature counts as plain text only.
    val signature = remember { mutableStateOf(MailEditorBody("")) }
    val signatureUsage = remember { mutableStateOf(MailSignatureUsage()) }
    val activeSignatureSnapshot = remember { mutableStateOf(MailEditorSnapshot()) }
    // The ports are held as text and parsed only in typed().
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val imapHost = remember { mutableStateOf("") }
    val imapPort = remember { mutableStateOf("") }
    val smtpHost = remember { mutableStateOf("") }
    val smtpPort = remember { mutableStateOf("") }
    // Derived again at every composition, so the section counts as the form's under the category
    // currently held.
    val formSection = accountSettingsSection(formCategory.value)
    // Reruns whenever another section opens or the active account changes; it fills the form only
    // while it is hidden, so text typed into an open form survives recomposition.
    LaunchedEffect(sections.openSection, account?.accountKey()) {
        if (account != null && sections.openSection == formSection && !formVisible.value) {
            // Bumped before the fields change, so a test that began before this fill carries an
            // older version than the current one.
            formVersion.value++
            formCategory.value = account.category
            editingAccountEmail.value = account.accountKey()
            username.value = account.username
            password.value = account.password
            imapHost.value = account.imapHost
            // For example, a stored IMAP port of 993 shows as the text 993.
            imapPort.value = account.imapPort.toString()
            smtpHost.value = account.smtpHost
            smtpPort.value = account.smtpPort.toString()
            signature.value = MailEditorBody(account.signature, account.signatureHtml.ifBlank { null })
            signatureUsage.value = account.signatureUsage
            calendarCollections.value = account.calendarCollections
            defaultInvitationCalendarUrl.value = account.defaultInvitationCalendarUrl
            newEventCalendarAccount.value = account.defaultNewEventCalendarAccountEmail
            // Results, errors and the signature editor's snapshot from an earlier fill are cleared
            // so none of them shows against the new values.
            activeSignatureSnapshot.value = MailEditorSnapshot()
            testResult.value = null
            failedCheck.value = null
            mailboxStatus.value = ""
            // Set last, after every field holds the stored value.
            formVisible.value = true
        }
        // Runs on each pass of this effect, including passes that filled nothing.
        syncFormVisibility(sections, formCategory, formVisible)
    }
    // A form its save closed closes its section as well.
    LaunchedEffect(formVisible.value) {
        // Closing the section as well means that opening it again finds the form hidden, so the
        // effect above fills it afresh from the stored account.
        if (!formVisible.value && sections.openSection == formSection) sections.open(null)
    }
    // The username and hosts are trimmed but the password is taken exactly as typed; a port that
    // does not parse keeps the stored one, so a field holding 99x keeps 993 while one holding 587
    // with spaces around it gives 587.
    fun typed(stored: AccountDraft): AccountDraft = stored.copy(
        username = username.value.trim(),
        password = password.value,
        imapHost = imapHost.value.trim(),
        imapPort = imapPort.value.trim().toIntOrNull() ?: stored.imapPort,
        smtpHost = smtpHost.value.trim(),
        smtpPort = smtpPort.value.trim().toIntOrNull() ?: stored.smtpPort,
        calendarCollections = calendarCollections.value,
        defaultInvitationCalendarUrl = defaultInvitationCalendarUrl.value,
    )
    // Mail is checked with the typed login before anything is stored, so a wrong password never
    // replaces the working one.
    fun testAndSave(stored: AccountDraft) {
        // Built on the account this page was drawn from, which is the one the Save button passes
        // in.
        val draft = typed(stored)
        // A Google or Microsoft login changed in the form is signed in again before it is saved.
        if (draft.requiresMailOAuthAuthorization(stored, linked = false)) {
            // Opens the dialog that matches the provider; on this path nothing is tested or saved.
            googleSignIn = draft.provider == AccountProvider.GOOGLE
            microsoftSignIn = draft.provider == AccountProvider.MICROSOFT
            return
        }
        // Read before anything is launched, so it stays the version of the fill this test started
        // from.
        val version = formVersion.value
        readingSignature.value = true
        // Clears the card of an earlier failure before the new check begins.
        failedCheck.value = null
        scope.launch {
            // On cancellation the busy flag is dropped and the cancellation is thrown on; any
            // other error shows as text and nothing is saved.
            val checked = try {
                testMailAccountConnections(draft, state.tester, state.calendarDiscovery)
            } catch (cancelled: CancellationException) {
                readingSignature.value = false
                throw cancelled
            } catch (error: Exception) {
                mailboxStatus.value = safeUiError(error)
                readingSignature.value = false
                return@launch
            }
            // IMAP is checked before SMTP, so when both fail only the IMAP card shows.
            val failed = listOf("IMAP" to checked.imap, "SMTP" to checked.smtp).firstOrNull { !it.second.success }
            if (failed != null) {
                failedCheck.value = failed
                readingSignature.value = false
                return@launch
            }
            // The calendar step is asked for only when the draft's category is MAIL_AND_CALENDAR;
            // the save callback launches state.saveAccount in this page's scope.
            saveCurrentAccountAfterCheck(
                draft.withVerifiedMailServices(checked), checked, formVisible, version, formVersion,
                { saved -> scope.launch { state.saveAccount(saved, i18n) } },
                readingSignature, draft.category == AccountCategory.MAIL_AND_CALENDAR, proposedCalendarEndpoint,
                verifiedNewCalendar, state.calendarDiscovery,
            )
        }
    }

    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        item {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(sectionTitle(de.teltedex.caldavmail.domain.AppSection.MAIL_SETTINGS), style = MaterialTheme.typography.titleLarge)
                // The workspace's own status shows at the top of the page, in error colour.
                state.status?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (account == null) {
                    Text(tr("mail.no_account"))
                } else {
                    Text(account.emailAddress, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
        // The account form, toggles and dialogs all need an account, so without one the page shows
        // only its header.
        if (account != null) {
            // The form's items are added only while formSection is the open section.
            settingsDisclosure(formSection, sections) {
                if (formVisible.value) {
                    item(key = "account-form") {
                        // Either a running test-and-save or a running CalDAV test disables the
                        // buttons.
                        val busy = readingSignature.value || testing.value
                        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(username.value, { username.value = it }, Modifier.fillMaxWidth().testTag("settings-username"), label = { Text(tr("account.username")) })
                            OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth().testTag("settings-password"), label = { Text(tr("account.password")) })
                            OutlinedTextField(imapHost.value, { imapHost.value = it }, Modifier.fillMaxWidth().testTag("settings-imap-host"), label = { Text(tr("account.imap_host")) })
                            OutlinedTextField(imapPort.value, { imapPort.value = it }, Modifier.fillMaxWidth().testTag("settings-imap-port"), label = { Text(tr("account.imap_port")) })
                            OutlinedTextField(smtpHost.value, { smtpHost.value = it }, Modifier.fillMaxWidth().testTag("settings-smtp-host"), label = { Text(tr("account.smtp_host")) })
                            OutlinedTextField(smtpPort.value, { smtpPort.value = it }, Modifier.fillMaxWidth().testTag("settings-smtp-port"), label = { Text(tr("account.smtp_port")) })
                            // Worked out again on every keystroke, since it depends on the IMAP
                            // host as typed.
                            mailProviderSetupHint(account.emailAddress, imapHost.value)?.let { Text(tr(it), style = MaterialTheme.typography.bodySmall) }
                            failedCheck.value?.let { (label, check) -> ConnectionResultCard(label, check) }
                            mailboxStatus.value.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                            // Needs a password that is not blank and no check in progress.
                            Button(
                                enabled = !busy && password.value.isNotBlank(),
                                modifier = Modifier.testTag("settings-account-save"),
                                onClick = { testAndSave(account) },
                            ) { Text(tr("account.test_and_save")) }
                            // Shown only when the account has a calendar URL; typed(account) is
                            // called when the button is pressed, so the test uses the current
                            // field values.
                            if (account.calendarUrl.isNotBlank()) {
                                OutlinedButton(
                                    enabled = !busy,
                                    onClick = TestConnectionsAction(
                                        { typed(account) }, scope, testing, testResult, mailboxStatus, editingAccountEmail,
                                        formCategory, state.tester, state.calendarDiscovery, formVisible, discoveringCalendars,
                                        calendarCollections, defaultInvitationCalendarUrl,
                                    ),
                                ) { Text(tr("account.test_caldav")) }
                            }
                            // All three services get a card, CalDAV included, whatever happened in
                            // testAndSave.
                            testResult.value?.second?.let { summary ->
                                ConnectionResultCard("IMAP", summary.imap)
                                ConnectionResultCard("SMTP", summary.smtp)
                                ConnectionResultCard("CalDAV", summary.calDav)
                            }
                            // Every stored account's calendars and the app's own one.
                            val calendarChoices = calendarOptions(state.accounts) + AccountCalendarOption("@morga.local", MorgaLocalCalendar)
                            Text(tr("account.linked_calendar"))
                            OutlinedButton(
                                enabled = !busy,
                                modifier = Modifier.testTag("settings-linked-calendar"),
                                onClick = { calendarMenuOpen.value = !calendarMenuOpen.value },
                            ) {
                                // An option matches when its account address equals the stored
                                // one, ignoring case, and its URL is the same; when nothing
                                // matches the label reads none.
                                Text(
                                    calendarChoices.firstOrNull {
                                        it.accountEmail.equals(newEventCalendarAccount.value, ignoreCase = true) &&
                                            it.calendar.url == defaultInvitationCalendarUrl.value
                                    }?.calendar?.displayName ?: tr("account.linked_calendar_none"),
                                )
                            }
                            // The menu is drawn inline as one button per option, directly below
                            // its toggle.
                            if (calendarMenuOpen.value) {
                                calendarChoices.forEach { option ->
                                    TextButton(
                                        onClick = AccountCalendarOptionSelection(
                                            option, calendarMenuOpen, defaultInvitationCalendarUrl, newEventCalendarAccount,
                                            account, onAccountSettingsUpdate,
                                        ),
                                    ) { Text(option.calendar.displayName) }
                                }
                            }
                        }
                    }
                    // Adds the signature and further account settings as items of this same list;
                    // they stay enabled only while no CalDAV test is running.
                    AccountSettingsListContent(
                        activeSignatureSnapshot.value, readingSignature, formVersion, signature, signatureUsage, account, scope,
                        activeSignatureSnapshot, onAccountSettingsUpdate, i18n, !testing.value, formVisible, mailboxStatus,
                    ).invoke(this)
                }
            }
            item {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(tr("account.notify_new_mail"), Modifier.weight(1f))
                        // Shows the value held by the account as drawn, so the switch moves only
                        // once the stored account changes.
                        Switch(
                            checked = account.notifyNewMail,
                            onCheckedChange = { save { stored -> stored.copy(notifyNewMail = it) } },
                            modifier = Modifier.testTag("settings-notify"),
                        )
                    }
                    // The text is kept for each account key, so switching accounts starts again
                    // from that account's stored interval.
                    var interval by remember(account.accountKey()) { mutableStateOf(account.mailSyncIntervalMinutes.toString()) }
                    OutlinedTextField(
                        interval,
                        { typed ->
                            interval = typed
                            // Each keystroke that parses saves the normalized value at once, so
                            // typing 1 and then 15 saves twice; an empty field or letters save
                            // nothing, and the field keeps the text exactly as typed.
                            typed.toIntOrNull()?.let { save { stored -> stored.copy(mailSyncIntervalMinutes = normalizeSyncIntervalMinutes(it)) } }
                        },
                        Modifier.fillMaxWidth().testTag("settings-interval"),
                        label = { Text(tr("account.sync_interval_minutes")) },
                    )
                    // Opens the same prompt that a saved change may request through
                    // requestMailBackgroundSetup.
                    OutlinedButton(onClick = { backgroundSetup = true }) { Text(tr("mail.background_setup")) }
                    HorizontalDivider()
                    // The change is applied to the stored aliases, not to the list this page was
                    // drawn from.
                    MailAliasesSettings(account.emailAddress, account.mailAliases) { change -> save { stored -> stored.copy(mailAliases = change(stored.mailAliases)) } }
                    HorizontalDivider()
                    // Reads the folders through the workspace's reader; the lambda always returns
                    // the account of the drawing composition.
                    AccountMailboxMapping({ account }, state.reader, account.mailboxOverrides) { overrides -> save { stored -> stored.copy(mailboxOverrides = overrides) } }
                    HorizontalDivider()
                    // Only Google and Microsoft accounts get a sign-in button.
                    when (account.provider) {
                        AccountProvider.GOOGLE -> OutlinedButton(onClick = { googleSignIn = true }) { Text(tr("account.google_sign_in")) }
                        AccountProvider.MICROSOFT -> OutlinedButton(onClick = { microsoftSignIn = true }) { Text(tr("account.microsoft_sign_in")) }
                        else -> Unit
                    }
                    CollectedMailAddressSetting()
                    HorizontalDivider()
                    // Only sets the flag; the account is removed after the dialog below is
                    // confirmed.
                    OutlinedButton(
                        onClick = { removing = true },
                        modifier = Modifier.testTag("settings-remove-account"),
                    ) { Text(tr("account.remove")) }
                }
            }
        }
    }
    // The first commit's removal question: it stops the account's device calendars (kept or
    // deleted, as chosen) before the account goes.
    if (removing && account != null) {
        // Cancelling closes the question; confirming closes it too and then launches the removal
        // in this page's scope.
        DavDeviceCalendarAccountRemovalDialog(account, false, { removing = false }) {
            removing = false
            scope.launch { state.removeAccount(account, i18n) }
        }
    }
    // A saved change that switched new-mail notifications on asks for the background setup too.
    if (backgroundSetup || state.requestMailBackgroundSetup.value) {
        // Dismissing clears both the local flag and the workspace's request, so neither reopens
        // the prompt.
        MailBackgroundSetupPrompt(onDismiss = {
            backgroundSetup = false
            state.requestMailBackgroundSetup.value = false
        })
    }
    // Whether the dialog ends in a link or a dismissal, it only closes; nothing else on this page
    // is changed.
    if (googleSignIn && account != null) {
        GoogleMailSignInDialog(account, onDismiss = { googleSignIn = false }, onLinked = { googleSignIn = false })
    }
    if (microsoftSignIn && account != null) {
        // The credential store is remembered, so it is built once while this dialog stays in the
        // composition.
        MicrosoftMailSignInDialog(
            account,
            remember { MicrosoftMailCredentialStore(platformSecureTextStorage()) },
            onDismiss = { microsoftSignIn = false },
            onLinked = { microsoftSignIn = false },
        )
    }
}
