/*
 * Shows the settings section. SettingsScreen restores the last-used tab from the preferences store
 * and then saves each later tab change. It fills a lazy list with the current tab's pages and puts
 * some of them under disclosures that share one SettingsDisclosureGroup. CloudAccountSettings and
 * DiagnosticsSettings each keep their own feedback text and working flag. They set the flag, then
 * launch a suspend action in their own coroutine scope, and pass that state into the action, which
 * reports back through it. While the flag is set, every button in that block is disabled.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.DiagnosticStatus
import de.teltedex.caldavmail.domain.MorgaCloudSession
import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.MorgaVaultSnapshot
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultDeviceCalendarGateway
import de.teltedex.caldavmail.domain.defaultDiagnosticService
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * The SETTINGS section: a row of [SettingsTab]s over the tab's sections, each a
 * [settingsDisclosure] of the leaf pages that belong there. The last tab shown is saved as
 * `last-settings-tab` (through [SettingsTabCollector]) and opened again next time; the ADMIN tab
 * is offered only to a membership that may open the administration.
 *
 * CalDavMailApp calls it from its SectionWorkspace branch for [AppSection.SETTINGS]:
 * `SettingsScreen(onClose = { section.value = AppSection.MAIL }, onCloudDataImported = …)`, with
 * [LocalMorgaI18n], [LocalMorgaLanguageChange] and [LocalMorgaAccountMembership] provided; the
 * language chosen here goes through LocalMorgaLanguageChange, so the whole app switches.
 * [onCloudDataImported] receives the vault snapshot a cloud sign-in, unlock or sync brings.
 */
@Composable
internal fun SettingsScreen(
    onClose: (() -> Unit)?,
    onCloudDataImported: (MorgaVaultSnapshot) -> Unit,
) {
    // Remembered so the LaunchedEffect keyed on this store starts only once. A new store on each
    // recomposition would cancel the effect and restart the restore and the collection.
    val preferencesStore = remember { defaultPreferencesStore() }
    val diagnosticService = remember { defaultDiagnosticService() }
    val membership = LocalMorgaAccountMembership.current
    // Recomputed on every recomposition from the current membership, in the declaration order of
    // SettingsTab.entries. Only ADMIN can be filtered out, so ACCOUNTS is always in this list.
    val tabs = SettingsTab.entries.filter { it != SettingsTab.ADMIN || membership.canOpenAdministration }
    // Until the saved tab has been read, the first frames show the accounts tab.
    val tab = remember { mutableStateOf(SettingsTab.ACCOUNTS) }
    // A plain mutable box, not snapshot state, so writing it never triggers a recomposition. It
    // holds the tab name shared with SettingsTabCollector. It starts as the accounts tab's name,
    // matching the initial tab.
    val persisted = remember { Ref.ObjectRef<String>().apply { element = SettingsTab.ACCOUNTS.name } }
    // Restores the saved tab first, then saves every later change; a name no longer offered keeps
    // the accounts tab.
    LaunchedEffect(preferencesStore) {
        // A failed load gives null through getOrNull, and so does a stored value that matches no
        // enum name, so the tab stays unchanged. The match is exact and case-sensitive: "EMAIL"
        // restores the email tab, but "email" restores nothing. The restored name is put into
        // persisted before tab changes.
        runCatching { preferencesStore.loadUiValue("last-settings-tab") }.getOrNull()
            ?.let { saved -> SettingsTab.entries.firstOrNull { it.name == saved } }
            ?.let { persisted.element = it.name; tab.value = it }
        // Collection starts only after the restore, so snapshotFlow's first emission is the
        // restored tab, not the initial accounts default. After that it emits only when tab.value
        // changes to a different value. collect never returns, so this effect keeps collecting for
        // as long as the screen stays composed.
        snapshotFlow { tab.value }.collect(SettingsTabCollector(persisted, preferencesStore, diagnosticService))
    }
    // A saved ADMIN tab shows the accounts tab while the membership does not (or not yet) allow it.
    val shown = tab.value.takeIf { it in tabs } ?: SettingsTab.ACCOUNTS
    // Keyed on the shown tab, so every tab switch creates a fresh group. Whatever the group tracks
    // does not carry over from one tab to the next, while all disclosures within one tab share it.
    val sections = remember(shown) { SettingsDisclosureGroup() }
    WideMobileSettingsHost(onClose) {
        Column(Modifier.fillMaxSize()) {
            // shown is either a member of tabs or ACCOUNTS, which is always offered, so indexOf
            // never returns -1 here.
            ScrollableTabRow(selectedTabIndex = tabs.indexOf(shown)) {
                // The label key is the lower-cased enum name, for example CALENDAR gives
                // "settings.tab.calendar". A click only writes tab.value; saving it is left to the
                // snapshotFlow collector above.
                tabs.forEach { entry ->
                    Tab(
                        selected = entry == shown,
                        onClick = { tab.value = entry },
                        text = { Text(tr("settings.tab.${entry.name.lowercase()}")) },
                    )
                }
            }
            // weight(1f) gives the list all the height left under the tab row, so the list scrolls
            // inside that space while the tab row stays fixed.
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                // Exhaustive over SettingsTab. Each branch only adds items to the lazy list, so
                // only the pages of the shown tab are built.
                when (shown) {
                    SettingsTab.ACCOUNTS -> {
                        item { LanguageSetting() }
                        item { Column(Modifier.padding(16.dp)) { UserTimeZoneSettings() } }
                    }
                    SettingsTab.EMAIL -> {
                        item { Column(Modifier.padding(16.dp)) { CollectedMailAddressSetting() } }
                        widgetSection(AppSection.MAIL, sections)
                    }
                    SettingsTab.CALENDAR -> {
                        // A remember inside a lazy item is tied to that item's composition. If the
                        // item is disposed after scrolling out of view, the store is created again
                        // when it comes back.
                        item { Column(Modifier.padding(horizontal = 16.dp)) { CalendarSyncConflictReview(remember { defaultCalendarEventStore() }) } }
                        item { Column(Modifier.padding(16.dp)) { CalendarAccountSettings() } }
                        item { Column(Modifier.padding(16.dp)) { ContactDateCalendarPreferences(); DeviceCalendarAccessSetting() } }
                        item { Column(Modifier.padding(16.dp)) { TeamCalendarSettingsSection() } }
                        item { Column(Modifier.padding(16.dp)) { CalendarExchangeImport(null) } }
                        item { Column(Modifier.padding(16.dp)) { CalendarExchangeImport(null, exportOnly = true) } }
                        item {
                            Column(Modifier.padding(16.dp)) {
                                // settingsMailAccounts starts as an empty list. This item
                                // therefore first composes with the options built from no
                                // accounts, and again once the account list has been read.
                                val direct = calendarOptions(settingsMailAccounts()).map { it.accountEmail to it.calendar }
                                RedundantCalendarSettings(remember { defaultDeviceCalendarGateway() }, direct)
                            }
                        }
                        widgetSection(AppSection.CALENDAR, sections)
                    }
                    SettingsTab.CONTACTS -> {
                        item { Column(Modifier.padding(horizontal = 16.dp)) { MorgaHostedDavConflictReview("addressbook") } }
                        item { Column(Modifier.padding(16.dp)) { CardDavAddressBookSettings() } }
                        item { Column(Modifier.padding(16.dp)) { MorgaAddressBookSettings(); DeviceContactBookManagementSettings() } }
                        item { Column(Modifier.padding(16.dp)) { ContactNameDisplaySettings() } }
                        item { Column(Modifier.padding(16.dp)) { AndroidContactPublishingSettings() } }
                        item { Column(Modifier.padding(16.dp)) { PreferredContactBookSettings() } }
                        item { Column(Modifier.padding(16.dp)) { ContactExchangeSettings() } }
                        item { Column(Modifier.padding(16.dp)) { ContactExchangeSettings(exportOnly = true) } }
                        item { Column(Modifier.padding(16.dp)) { RedundantContactSettings() } }
                        widgetSection(AppSection.CONTACTS, sections)
                    }
                    SettingsTab.NOTES -> {
                        // Like the calendar options, this first receives an empty account list and
                        // then the saved accounts once they are read.
                        item { Column(Modifier.padding(16.dp)) { NotesAccountSettings(settingsMailAccounts()) } }
                        widgetSection(AppSection.TASKS, sections)
                    }
                    SettingsTab.MORGA -> {
                        // All three pages of this tab are hidden behind disclosures, each with its
                        // own title key, and all of them share the group that was created for this
                        // tab.
                        settingsDisclosure("settings.cloud", sections) {
                            item { CloudAccountSettings(onCloudDataImported) }
                        }
                        settingsDisclosure("hosted_dav.title", sections) {
                            item { HostedDavSettings() }
                        }
                        settingsDisclosure("diagnostics.title", sections) {
                            item { DiagnosticsSettings() }
                        }
                    }
                    // This branch is reached only when ADMIN is in tabs, because shown falls back
                    // to ACCOUNTS whenever the membership does not allow administration.
                    SettingsTab.ADMIN -> adminSettings(defaultMorgaCloudController(), membership, sections)
                }
            }
        }
    }
}

/** The saved mail accounts, empty until read (or when they cannot be read). */
@Composable
private fun settingsMailAccounts(): List<AccountDraft> =
    produceState(emptyList<AccountDraft>()) { value = runCatching { defaultAccountStore().list() }.getOrDefault(emptyList()) }.value

/**
 * Adds the given section's widget setting to the list, inside a "settings.widget" disclosure that
 * shares the tab's group.
 */
private fun LazyListScope.widgetSection(section: AppSection, sections: SettingsDisclosureGroup) {
    settingsDisclosure("settings.widget", sections) {
        item { Column(Modifier.padding(16.dp)) { WorkspaceWidgetSetting(section) } }
    }
}

/**
 * The app-wide language control: the choice goes to [LocalMorgaLanguageChange], whose provider
 * (CalDavMailApp) replaces the I18n and saves the language.
 */
@Composable
private fun LanguageSetting() {
    val change = LocalMorgaLanguageChange.current
    // The selected value is the current I18n language code. Each MorgaLanguage entry with code c
    // is listed with the label from key "language.c". A choice is mapped back with
    // MorgaLanguage.fromCode before it is handed to the language change callback.
    SettingsSingleChoice(
        title = tr("language.label"),
        selected = LocalMorgaI18n.current.language.code,
        choices = MorgaLanguage.entries.map { it.code to tr("language.${it.code}") },
        onSelect = { code -> change(MorgaLanguage.fromCode(code)) },
    )
}

/**
 * MOrga cloud sign-in and sign-out, the vault's unlock and sync, and deleting the account, through
 * the cloud's actions.
 */
@Composable
private fun CloudAccountSettings(onCloudDataImported: (MorgaVaultSnapshot) -> Unit) {
    // Remembered, so the LaunchedEffect keyed on it loads the saved session only once.
    val controller = remember { defaultMorgaCloudController() }
    val diagnosticService = remember { defaultDiagnosticService() }
    val i18n = LocalMorgaI18n.current
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // A null session means signed out. It decides which fields and which buttons appear below.
    val session = remember { mutableStateOf<MorgaCloudSession?>(null) }
    val vaultUnlocked = remember { mutableStateOf(false) }
    val feedback = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    LaunchedEffect(controller) {
        // A failed load counts as signed out. The vault state is asked for only when there is a
        // session, and a failed check counts as locked.
        session.value = runCatching { controller.loadSavedSession() }.getOrNull()
        session.value?.let { vaultUnlocked.value = runCatching { controller.isVaultUnlocked(it) }.getOrDefault(false) }
    }
    // Sets working before the launch, so every button is disabled at once. run never clears the
    // flag. Each action receives the working state and reports back through it, and the coroutine
    // belongs to this composable's scope.
    fun run(action: suspend () -> Unit) {
        working.value = true
        scope.launch { action() }
    }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Read once per recomposition, so the button lambdas below act on the session that was
        // current when they were composed.
        val current = session.value
        if (current == null) {
            OutlinedTextField(email.value, { email.value = it }, label = { Text(tr("cloud.email")) }, singleLine = true)
        } else {
            Text(current.email)
        }
        // A password is needed to sign in and to unlock the vault, so the field stays visible
        // while signed out or while the vault is locked.
        if (current == null || !vaultUnlocked.value) {
            OutlinedTextField(
                password.value,
                { password.value = it },
                label = { Text(tr("cloud.password")) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
        }
        // Three button layouts: signed out shows sign-in only; signed in with a locked vault shows
        // unlock and sign-out; signed in with an unlocked vault shows sync and sign-out.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (current == null) {
                OutlinedButton(enabled = !working.value, onClick = {
                    run { cloudLogin(diagnosticService, controller, onCloudDataImported, i18n, password, email, session, vaultUnlocked, feedback, working) }
                }) { Text(tr("cloud.login")) }
            } else {
                if (!vaultUnlocked.value) {
                    OutlinedButton(enabled = !working.value, onClick = {
                        run { unlockCloudVault(controller, current, password.value, onCloudDataImported, i18n, diagnosticService, password, vaultUnlocked, session, feedback, working) }
                    }) { Text(tr("cloud.vault_unlock")) }
                } else {
                    OutlinedButton(enabled = !working.value, onClick = {
                        run { syncCloudVault(controller, current, onCloudDataImported, i18n, diagnosticService, session, feedback, working) }
                    }) { Text(tr("cloud.vault_sync")) }
                }
                OutlinedButton(enabled = !working.value, onClick = {
                    run { cloudLogout(controller, current, diagnosticService, i18n, session, vaultUnlocked, feedback, working) }
                }) { Text(tr("cloud.logout")) }
            }
        }
        // Account deletion is offered only when signed in. It follows the same working flag and
        // gets a setter for it, so it can disable the other buttons while it runs.
        if (current != null) {
            // deleteAccount has already cleared the saved session when it is accepted.
            MorgaAccountDeletionAction(controller, current, !working.value, { working.value = it }) {
                // Resets the local view to signed out, so the email and password fields appear
                // again.
                session.value = null
                vaultUnlocked.value = false
            }
        }
        if (feedback.value.isNotEmpty()) Text(feedback.value)
    }
}

/** The diagnostics log: 24-hour extended mode, deleting it, and sharing a report. */
@Composable
private fun DiagnosticsSettings() {
    val diagnosticService = remember { defaultDiagnosticService() }
    val i18n = LocalMorgaI18n.current
    val scope = rememberCoroutineScope()
    // Null until the status has been read, and it stays null if reading the status fails.
    val status: MutableState<DiagnosticStatus?> = remember { mutableStateOf(null) }
    val feedback = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    LaunchedEffect(diagnosticService) { status.value = runCatching { diagnosticService.status() }.getOrNull() }
    fun run(action: suspend () -> Unit) {
        working.value = true
        scope.launch { action() }
    }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A status that is missing or unread counts as extended mode off, so the button then
        // offers to switch it on.
        val extended = status.value?.extendedEnabled == true
        OutlinedButton(enabled = !working.value, onClick = {
            if (extended) {
                // Switching off goes through a DisableExtendedDiagnostics instance, while
                // switching on goes through a plain function. Both get the status state along with
                // the feedback and working states.
                run { DisableExtendedDiagnostics(diagnosticService, i18n, status, feedback, working).disableExtended() }
            } else {
                run { enableExtendedDiagnostics(diagnosticService, i18n, status, feedback, working) }
            }
        }) { Text(tr(if (extended) "diagnostics.extended_off" else "diagnostics.extended_on")) }
        OutlinedButton(enabled = !working.value, onClick = {
            run { shareDiagnosticReport(diagnosticService, feedback, status, working) }
        }) { Text(tr("diagnostics.share")) }
        OutlinedButton(enabled = !working.value, onClick = {
            run { clearDiagnosticData(diagnosticService, i18n, status, feedback, working) }
        }) { Text(tr("diagnostics.clear")) }
        if (feedback.value.isNotEmpty()) Text(feedback.value)
    }
}
