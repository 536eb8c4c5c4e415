package de.teltedex.caldavmail.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.accountAccessIncludesPlus
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.applyUserPlanningTimeZone
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.defaultDiagnosticService
import de.teltedex.caldavmail.domain.userTimeZoneChanges
import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.scheduleCalendarBackgroundSync
import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.syncCollections
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * The app's root, hosted by MainActivity. It owns what every section shares: the language and its
 * I18n, the app scope that outlives a section, the undo offers, and the section shown. A request
 * from a widget, reminder or notification (a new [WorkspaceOpenRequest.sequence]) opens its
 * section; an opened or shared exchange file is handed on until [onExchangeFinished].
 */
@Composable
fun CalDavMailApp(
    openWorkspaceRequest: WorkspaceOpenRequest?,
    exchangeFile: ExternalExchangeFile?,
    onExchangeFinished: () -> Unit,
) {
    val appScope = rememberCoroutineScope()
    val languageStore = remember { defaultLanguageStore() }
    var language by remember { mutableStateOf(MorgaLanguage.GERMAN) }
    // The saved language replaces German once it is read; texts show in German until then.
    LaunchedEffect(languageStore) {
        runCatching { languageStore.load() }.onSuccess { language = it }
    }
    val rootI18n = remember(language) { MorgaI18n(language) }
    val section = rememberSaveable { mutableStateOf(AppSection.MAIL) }
    val notesWindowClose = remember { NotesWindowClose() }
    val preferencesStore = remember { defaultPreferencesStore() }
    val floatingSwitcherVisible = rememberMobileSwitcherVisibility(preferencesStore)
    val diagnosticService = remember { defaultDiagnosticService() }
    val mailPreferences = remember { mutableStateOf(MailPreferences()) }
    val preferencesLoaded = remember { mutableStateOf(false) }
    // The saved preferences, then the user's time zone again each time settings or the onboarding
    // save another one (UserTimeZoneReloader also relabels the widgets then).
    LaunchedEffect(preferencesStore) {
        runCatching { preferencesStore.load() }.onSuccess {
            mailPreferences.value = it
            preferencesLoaded.value = true
            // Calendar sync and event reminders run in the background from the first start on.
            scheduleCalendarBackgroundSync(it, it.calendarSyncIntervalMinutes)
            scheduleCalendarEventReminders()
        }
        userTimeZoneChanges.collect(UserTimeZoneReloader(preferencesStore, diagnosticService, mailPreferences))
    }
    val userTimeZone = mailPreferences.value.userTimeZone
    // Dates are planned in the confirmed zone; an unconfirmed or unknown one leaves the device's.
    LaunchedEffect(userTimeZone) { applyUserPlanningTimeZone(userTimeZone) }
    // Contact birthdays and anniversaries as a calendar: the books chosen for it are read once and
    // saved on every change, and its dates follow the address books while the app runs.
    val contactDates = remember { ContactDateCalendarState() }
    LaunchedEffect(contactDates) {
        runCatching { preferencesStore.loadUiValue(ContactDateCalendarBooksKey) }.getOrNull()
            ?.let { saved -> contactDates.selectedBooks = saved.split(',').filter(String::isNotBlank).toSet() }
        launch { snapshotFlow { contactDates.selectedBooks }.collect(CalendarContactDateBooksSaver(preferencesStore)) }
    }
    // Another choice of books reads the dates again now (the state skips a revision it has read).
    LaunchedEffect(contactDates.selectedBooks) {
        contactDates.reset()
        contactDates.observe()
    }
    val menuExpanded = remember { mutableStateOf(false) }
    // A notification's request for a mail message, kept until MAIL has opened it.
    val pendingMailNotification = remember { mutableStateOf<WorkspaceOpenRequest?>(null) }
    // A draft another section started (a contact's mail action), kept until MAIL's composer has it.
    val pendingCompose = remember { mutableStateOf<MailDraft?>(null) }
    // One mail state for the app's lifetime, shared by MAIL and MAIL_SETTINGS, so switching
    // sections does not reload the inbox.
    val mail = remember { MailWorkspaceState() }
    val mailUndo = remember { MailUndoState(appScope, findAccount = { key -> mail.accounts.firstOrNull { it.accountKey() == key } }) }
    val switchingFromNotes = remember { mutableStateOf(false) }
    val changeSection = remember {
        SectionChanger(notesWindowClose, appScope, pendingMailNotification, section, switchingFromNotes)
    }
    // The back key closes the menu, then the settings pages back to mail, before it leaves the app;
    // a section's own pages register later and so close first.
    PlatformBackHandler(menuExpanded.value || section.value in SettingsSections) {
        if (menuExpanded.value) menuExpanded.value = false else changeSection(AppSection.MAIL)
    }
    LaunchedEffect(openWorkspaceRequest?.sequence) {
        openWorkspaceRequest?.let {
            if (it.section == AppSection.MAIL) pendingMailNotification.value = it
            changeSection(it.section)
        }
    }
    // Device copies of CalDAV calendars follow the server once a minute while the app is visible.
    DavDeviceCalendarForegroundSync(preferencesLoaded.value, mail.accounts, mailPreferences.value)
    // New-mail notifications follow the accounts' switches while the app runs: an account switched
    // off or removed loses its notifications. Before the accounts are read (none yet) no filter
    // applies, and the app's end lifts it (NewMailNotificationDisposer), so the background sync
    // posts by each account's stored switch.
    val newMailNotifier = remember { defaultMailConnectionIssueNotifier() }
    DisposableEffect(newMailNotifier, mail.accounts) {
        if (mail.accounts.isNotEmpty()) {
            newMailNotifier.updateNewMailNotificationAccounts(mail.accounts.filter { it.notifyNewMail }.mapTo(HashSet()) { it.accountKey() })
        }
        NewMailNotificationDisposer(newMailNotifier)
    }
    // The cloud account's plan and role (the settings' admin tab), loaded again on every session change.
    val membership = rememberMorgaAccountMembership(remember { defaultMorgaCloudController() })
    CompositionLocalProvider(
        LocalMorgaI18n provides rootI18n,
        LocalMorgaAccountPlan provides membership.plan,
        LocalCalendarMailAccess provides accountAccessIncludesPlus(membership.plan),
        LocalMorgaAccountMembership provides membership,
        LocalMorgaLanguageChange provides { chosen ->
            language = chosen
            appScope.launch { runCatching { saveLanguage(languageStore, chosen) } }
        },
        LocalMailUndo provides mailUndo,
        LocalContactDateCalendar provides contactDates,
    ) {
        MaterialTheme {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(MorgaAppearance.paper)
                    .safeDrawingPadding(),
            ) {
                Column(Modifier.fillMaxSize()) {
                    WorkspaceHeader(section.value, menuExpanded)
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        SectionWorkspace(section, openWorkspaceRequest, notesWindowClose, changeSection, mail, pendingMailNotification, pendingCompose)
                    }
                }
                WorkspaceSwitching(section.value, floatingSwitcherVisible, menuExpanded, changeSection)
                UserTimeZoneOnboarding(userTimeZone, preferencesLoaded.value)
                // While the app runs the vault follows this device's settings; a setting changed on
                // both sides asks which one wins, and settings taken from the vault show at once.
                AutomaticVaultSync(true, remember { defaultMorgaCloudController() }, diagnosticService) { mailPreferences.value = it.preferences }
                exchangeFile?.let { ExchangeImport(it, onExchangeFinished) }
                MailUndoHost(
                    mailUndo,
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(12.dp),
                )
            }
        }
    }
}

/** Where the section workspaces plug in: each branch hosts its section's top composable. */
@Composable
private fun SectionWorkspace(
    section: MutableState<AppSection>,
    openWorkspaceRequest: WorkspaceOpenRequest?,
    notesWindowClose: NotesWindowClose,
    changeSection: (AppSection) -> Unit,
    mail: MailWorkspaceState,
    pendingMailNotification: MutableState<WorkspaceOpenRequest?>,
    pendingCompose: MutableState<MailDraft?>,
) {
    // Outlives the settings: a sync started there goes on when another section opens.
    val syncScope = rememberCoroutineScope()
    when (section.value) {
        AppSection.MAIL -> MailWorkspace(
            mail,
            openRequest = pendingMailNotification.value,
            onOpenRequestHandled = { pendingMailNotification.value = null },
            composeRequest = pendingCompose.value,
            onComposeRequestHandled = { pendingCompose.value = null },
        )
        AppSection.MAIL_SETTINGS -> MailSettingsScreen(mail)
        // A contact's mail address opens the mail section's composer addressed to it.
        AppSection.CONTACTS -> ContactsWorkspace(onCompose = { address ->
            pendingCompose.value = MailDraft(to = address)
            changeSection(AppSection.MAIL)
        })
        AppSection.TASKS -> NotesWorkspace(openWorkspaceRequest, notesWindowClose)
        // A sign-in, unlock or vault sync brought the account's data: its books, notes and
        // calendars come from the cloud now, not at the next background run.
        AppSection.SETTINGS -> SettingsScreen(onClose = { changeSection(AppSection.MAIL) }, onCloudDataImported = {
            syncScope.launch {
                syncCollections(Ref.BooleanRef())
                runCatching { defaultMorgaCloudController().synchronizeCalendarEvents(defaultCalendarEventStore()) }
            }
        })
        AppSection.CALENDAR -> CalendarWorkspace()
    }
}

/** The shown section's title and the button that opens the workspace menu. */
@Composable
private fun WorkspaceHeader(section: AppSection, menuExpanded: MutableState<Boolean>) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            sectionTitle(section),
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            color = MorgaAppearance.ink,
        )
        // The artwork is a plain placeholder, so the button carries its word too.
        TextButton(onClick = { menuExpanded.value = !menuExpanded.value }) {
            Image(
                platformMobileActionPainter(MobileActionArtwork.OPEN_SWITCHER),
                contentDescription = tr("menu.workspaces"),
                modifier = Modifier.size(28.dp),
            )
            Text(tr("menu.workspaces"), Modifier.padding(start = 6.dp), color = MorgaAppearance.ink)
        }
    }
}

/**
 * The workspace menu while it is open, and the floating switcher over the four work sections
 * unless the user hid it (its visibility is saved by rememberMobileSwitcherVisibility).
 */
@Composable
private fun BoxScope.WorkspaceSwitching(
    section: AppSection,
    floatingSwitcherVisible: MutableState<Boolean?>,
    menuExpanded: MutableState<Boolean>,
    changeSection: (AppSection) -> Unit,
) {
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val selectSection = remember(focusManager, keyboard, changeSection) {
        sectionChangeCallback(focusManager, keyboard, changeSection)
    }
    if (floatingSwitcherVisible.value != false && section in FloatingSwitcherSections) {
        Surface(
            Modifier.align(Alignment.BottomStart).padding(12.dp),
            shape = RoundedCornerShape(24.dp),
            color = MorgaAppearance.paper,
            shadowElevation = 6.dp,
        ) {
            Row {
                FloatingSwitcherSections.forEach { target ->
                    val title = sectionTitle(target)
                    IconButton(
                        onClick = { selectSection(target) },
                        modifier = Modifier.semantics { contentDescription = title },
                    ) {
                        MobileAppSwitcherGlyph(target, if (target == section) MorgaAppearance.blue else MorgaAppearance.ink)
                    }
                }
            }
        }
    }
    if (menuExpanded.value) {
        val onSectionChange: (AppSection) -> Unit = remember(changeSection) {
            { next -> menuExpanded.value = false; changeSection(next) }
        }
        Box(Modifier.fillMaxSize().clickable { menuExpanded.value = false })
        Surface(
            Modifier.align(Alignment.TopEnd).padding(top = 44.dp, end = 8.dp),
            shape = RoundedCornerShape(8.dp),
            color = MorgaAppearance.paper,
            shadowElevation = 8.dp,
        ) {
            WorkspaceMenuContent(section, floatingSwitcherVisible, menuExpanded, focusManager, keyboard, onSectionChange)(MorgaAppearance.ink)
        }
    }
}

private val FloatingSwitcherSections = listOf(AppSection.MAIL, AppSection.CALENDAR, AppSection.CONTACTS, AppSection.TASKS)

/** The sections that are settings pages over the work sections: Back returns from them to mail. */
private val SettingsSections = setOf(AppSection.SETTINGS, AppSection.MAIL_SETTINGS)

/**
 * A calendar or vCard file opened or shared from another app, imported on a page over the
 * section; closing the page finishes the exchange, so MainActivity hands on the next one.
 */
@Composable
private fun ExchangeImport(file: ExternalExchangeFile, onExchangeFinished: () -> Unit) {
    when (file.type) {
        ExchangeFileType.VCARD -> MobileSettingsPage(tr("exchange.import"), onBack = onExchangeFinished) {
            ContactExchangeSettings(externalFile = file, onExternalClose = onExchangeFinished)
        }
        ExchangeFileType.ICALENDAR -> MobileSettingsPage(tr("exchange.import"), onBack = onExchangeFinished) {
            CalendarExchangeImport(file, onExchangeFinished)
        }
    }
}
