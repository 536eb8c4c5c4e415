/*
 * Shows one mail account's working area in Compose and routes the user between the account form,
 * the composer, an outbox entry, the reader and the message list. Which of these shows follows
 * from a fixed order of checks on local state such as view, compose and outgoingId, and on the
 * shared MailWorkspaceState. Work that may fail runs through one local launch helper, which turns
 * errors into state.status. Effects keyed on the account load the accounts, take over open and
 * compose requests, and feed a single MailRefreshRequests from IDLE, polling and visibility. The
 * list, the reader pager and the options menu read one MailListOptions through a composition
 * local, so filters and sort stay in step.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import de.teltedex.caldavmail.domain.AccountAuthentication
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountProvider
import de.teltedex.caldavmail.domain.MailTlsMode
import de.teltedex.caldavmail.domain.MicrosoftMailCredentialStore
import de.teltedex.caldavmail.domain.ProviderConnectionProfile
import de.teltedex.caldavmail.domain.defaultAccountProviderDiscovery
import de.teltedex.caldavmail.domain.microsoftMailProviderProfile
import de.teltedex.caldavmail.domain.platformSecureTextStorage
import de.teltedex.caldavmail.domain.LoadedMessageContent
import de.teltedex.caldavmail.domain.MailBatchAction
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailFolderAction
import de.teltedex.caldavmail.domain.MailMessageSummary
import de.teltedex.caldavmail.domain.Mailbox
import de.teltedex.caldavmail.domain.MailboxRole
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.inboxFolderId
import de.teltedex.caldavmail.domain.observeInboxChanges
import de.teltedex.caldavmail.domain.MailRefreshRequests
import de.teltedex.caldavmail.domain.foregroundMailPolling
import de.teltedex.caldavmail.domain.sameImapFolderPath
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The mail section (AppSection.MAIL): folders, message list, reader and composer of the active
 * account, with account-wide search, the outbox and undo for move/delete.
 *
 * The shell (CalDavMailApp) shows it for AppSection.MAIL:
 * ```
 * val mail = remember { MailWorkspaceState() }
 * MailWorkspace(mail, openRequest = pendingMailRequest, onOpenRequestHandled = { pendingMailRequest = null })
 * ```
 * Keep one [state] for the app's lifetime so switching sections does not reload the inbox.
 * [openRequest] is a WorkspaceOpenRequest for MAIL (notification tap, widget); it is handled once
 * the accounts are loaded. While the workspace is shown, new mail arrives through IMAP IDLE (or
 * polling when the server has no IDLE) via observeInboxChanges, and new-mail notifications are
 * held back (setMailWorkspaceSelected). [composeRequest] is a draft another section started (a
 * contact's mail action): it opens in the composer of the active account once, then
 * [onComposeRequestHandled] clears it.
 */
@Composable
fun MailWorkspace(
    state: MailWorkspaceState,
    modifier: Modifier = Modifier,
    openRequest: WorkspaceOpenRequest? = null,
    onOpenRequestHandled: () -> Unit = {},
    composeRequest: MailDraft? = null,
    onComposeRequestHandled: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // The app root's undo offers (CalDavMailApp hosts them) when there is one, else the workspace's own.
    val sharedUndo = LocalMailUndo.current
    // The workspace's own undo looks accounts up by key at the moment an undo runs, so an account
    // added or removed after this remember is still seen.
    val undo = sharedUndo ?: remember(scope) { MailUndoState(scope, findAccount = { key -> state.accounts.firstOrNull { it.accountKey() == key } }) }
    val notifier = remember { defaultMailConnectionIssueNotifier() }
    // Picks between the list, reader and composer for the branches below; a request from outside
    // can set it before any tap.
    var view by remember { mutableStateOf(MobileMailView.LIST) }
    // Kept as a MutableState as well as a delegate: openNewCompose, loadImapDraftForEdit and the
    // recovered-draft action get the holder and write the draft that the composer branch reads.
    val composeDraft = remember { mutableStateOf<MailDraft?>(null) }
    var compose by composeDraft
    // A draft opened from the Drafts folder (loadImapDraftForEdit) names its account and the
    // message being opened; a later click or another folder drops the loading draft. The composer
    // offers the account's aliases only, so the sender-account choice is kept but not shown.
    val composeAccount = remember { mutableStateOf<AccountDraft?>(null) }
    // Passed on to the compose helpers, which record the sender-account choice in it; nothing in
    // this screen reads it back.
    val composeSenderChoice = remember { mutableStateOf(false) }
    // Holds the id of the Drafts message whose load is running; a later tap overwrites it, which
    // lets the loader see that its result is no longer wanted.
    val openingDraftId = remember { mutableStateOf<String?>(null) }
    // Error text from opening a draft, shown above the list; it is cleared before each new draft
    // load.
    val draftStatus = remember { mutableStateOf("") }
    // The recovery panel: a composition left without Back (another section opened, the app
    // closed) stays in the outbox as a local draft, listed above the messages each time the list
    // shows, until MailWorkspaceRecoveredDraftAction opens it in the composer again.
    val recoveryOpen = remember(view) { mutableStateOf(true) }
    // True while a recovered draft is being opened; the outbox rows are disabled meanwhile so a
    // second tap cannot start another open.
    val openingRecoveredDraft = remember { mutableStateOf(false) }
    // Coroutines started earlier read these holders instead of captured values, so after an
    // account or folder switch they can compare against the current one.
    val latestAccountKey = rememberUpdatedState(state.activeAccount?.accountKey())
    val latestMailbox = rememberUpdatedState<Any?>(state.selectedMailboxId)
    var showFolders by remember { mutableStateOf(false) }
    var folderDialog by remember { mutableStateOf<FolderUiCommand?>(null) }
    var selected by remember { mutableStateOf(emptySet<MailMessageSummary>()) }
    var batchMoving by remember { mutableStateOf(false) }
    val i18n = LocalMorgaI18n.current
    var searching by remember { mutableStateOf(false) }
    var outgoingId by remember { mutableStateOf<String?>(null) }
    var accountsLoaded by remember { mutableStateOf(false) }
    var addingAccount by remember { mutableStateOf(false) }
    // Invitation answers run here, beyond the reader they leave; their feedback shows above the list.
    val invitationReplies = remember(scope) { MailInvitationReplies(scope) }

    // Runs a step in the composition's scope. A CancellationException is rethrown so leaving the
    // screen still cancels the coroutine; any other exception becomes the status line through
    // safeUiError instead of crashing.
    fun launch(step: suspend () -> Unit) {
        scope.launch {
            try {
                step()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                state.status = safeUiError(error)
            }
        }
    }

    // Runs once per state object; accountsLoaded flips only after loadAccounts returns, and the
    // open request below waits for it.
    LaunchedEffect(state) {
        state.loadAccounts()
        accountsLoaded = true
    }
    // Keyed on both values, so a request that arrives before the accounts are loaded runs again
    // when accountsLoaded turns true. The callback clears the request, which keeps it from opening
    // twice.
    LaunchedEffect(openRequest, accountsLoaded) {
        val request = openRequest ?: return@LaunchedEffect
        if (!accountsLoaded) return@LaunchedEffect
        state.openRequest(request)
        // The reader shows only when the request actually left a message open; otherwise the list
        // stays.
        if (state.openMessage != null) view = MobileMailView.DETAIL
        onOpenRequestHandled()
    }
    // IDLE (or polling) only runs while the app is visible; each change requests a refresh, and
    // requests made close together reload the open folder once.
    val active = state.activeAccount
    // Waits for an active account as well: the draft is stamped with that account's key, and a
    // later account change re-runs this only if the request has not been cleared yet.
    LaunchedEffect(composeRequest, active) {
        val request = composeRequest ?: return@LaunchedEffect
        val account = active ?: return@LaunchedEffect
        compose = request.copy(accountKey = account.accountKey())
        view = MobileMailView.COMPOSE
        onComposeRequestHandled()
    }
    // Keyed on the account key, so switching accounts cancels the watch, the poll and the refresh
    // loop of the old account and starts them for the new one.
    LaunchedEffect(active?.accountKey()) {
        if (active == null) return@LaunchedEffect
        // One request queue is shared by the poll timer, the inbox watch and the refresh loop
        // below, so requests close together end in one refresh.
        val requests = MailRefreshRequests()
        this.launch {
            // The refreshes follow the app's visibility as the watch does: leaving cancels a running
            // one, so the cached inbox stays the background sync's baseline and mail that came in
            // after the user left is notified by its next run.
            foregroundMailPolling.collectLatest { visible ->
                while (visible) {
                    // next() suspends until a request is pending; the loop then reloads and waits
                    // again, and collectLatest cancels the loop as soon as visibility turns false.
                    requests.next()
                    state.refresh()
                }
            }
        }
        // The interval is in minutes and becomes milliseconds here: 15 minutes give 15 * 60000 =
        // 900000 ms between poll requests.
        this.launch { pollMailRefresh(active.mailSyncIntervalMinutes * 60_000L, requests) }
        // Suspends in this effect's own coroutine, so it lives as long as the effect and ends when
        // the account key changes.
        observeInboxForPollingAccount(active, requests)
    }
    // While the workspace is composed, new-mail notifications are held back; the returned
    // MailWorkspaceDisposer is what DisposableEffect runs when the workspace leaves.
    DisposableEffect(notifier) {
        notifier.setMailWorkspaceSelected(true)
        MailWorkspaceDisposer(notifier)
    }

    // One options object for the list, the options menu and the reader, shared through
    // LocalMailListOptions so all three agree on filter and sort.
    val listOptions = remember { MailListOptions() }
    // Provides the chosen undo to everything below, so nested composables reach the same undo
    // offers as the workspace.
    CompositionLocalProvider(LocalMailUndo provides undo, LocalMailListOptions provides listOptions) {
        Box(modifier.fillMaxSize()) {
            // The branches are checked in order: account form once loading found no account, the
            // loading text while none is known yet, the add-account form, the composer, an outbox
            // entry, the reader, and else the list.
            when {
                // Without an onClose this form cannot be left; it stays until an account exists.
                active == null && accountsLoaded -> MailAccountSetup(state, Modifier.fillMaxSize())
                active == null -> Text(tr("mail.loading_content"), Modifier.padding(24.dp))
                addingAccount -> MailAccountSetup(state, Modifier.fillMaxSize(), onClose = { addingAccount = false })
                // The composer shows only while a draft is set; with a draft but another view,
                // this branch is skipped and the draft stays for later.
                view == MobileMailView.COMPOSE && compose != null -> ComposeMailScreen(
                    account = composeAccount.value ?: active,
                    messageSender = state.sender,
                    initialDraft = checkNotNull(compose),
                    onBack = {
                        // The closed draft goes to the server's Drafts folder, where it can be opened again.
                        val account = composeAccount.value ?: active
                        val id = checkNotNull(compose).id
                        launch { state.outbox.syncDraft(id, account) }
                        composeAccount.value = null
                        view = MobileMailView.LIST
                    },
                    onMessageOutboxChanged = {
                        composeAccount.value = null
                        view = MobileMailView.LIST
                    },
                    outbox = state.outbox,
                )
                // Opened from the outbox list for entries that are not local drafts; Back clears
                // the id and the list shows again.
                outgoingId != null -> Column(Modifier.fillMaxSize()) {
                    TextButton(onClick = { outgoingId = null }) { Text(tr("common.back")) }
                    // Editing an outgoing mail moves it into the composer and leaves the outbox
                    // pane in the same step.
                    OutgoingMailPane(active, state.sender, checkNotNull(outgoingId), onEdit = { draft ->
                        outgoingId = null
                        compose = draft
                        view = MobileMailView.COMPOSE
                    }, outbox = state.outbox)
                }
                // Needs a loaded open message as well; while state.open is still running the list
                // stays visible underneath.
                view == MobileMailView.DETAIL && state.openMessage != null -> MailReader(
                    state = state,
                    onBack = {
                        state.closeMessage()
                        view = MobileMailView.LIST
                    },
                    onReply = { draft ->
                        compose = draft.copy(accountKey = active.accountKey())
                        view = MobileMailView.COMPOSE
                    },
                    onAction = { step -> launch(step) },
                    undo = undo,
                    invitationReplies = invitationReplies,
                )
                else -> Column(Modifier.fillMaxSize()) {
                    // Read here because tr needs composition, while the swipe callback below runs
                    // outside it.
                    val swipeDeletedLabel = tr("mail.deleted")
                    MailWorkspaceBar(
                        state = state,
                        onFolders = { showFolders = !showFolders },
                        onSearch = { searching = true },
                        onCompose = {
                            openNewCompose(
                                state.accounts, i18n, { view = it }, state.sender, { launch { state.refresh() } },
                                composeDraft, composeAccount, composeSenderChoice, MailDraft(), active, false,
                            )
                        },
                        onRefresh = { launch { state.refresh() } },
                        onAccount = { account -> launch { state.selectAccount(account) } },
                        onAddAccount = { addingAccount = true },
                    )
                    // Up to four lines show above the list: the state's error, a draft-loading
                    // error, command feedback and the answer feedback for the open folder's
                    // invitations.
                    state.status?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
                    draftStatus.value.takeIf { it.isNotBlank() }?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
                    state.commandFeedback.value?.let { Text(it, Modifier.padding(horizontal = 16.dp)) }
                    invitationReplies.feedbackFor(state.invitationMailbox())?.let { Text(it, Modifier.padding(horizontal = 16.dp)) }
                    if (showFolders) {
                        // The tree gets no filter text; the open folder is revealed and
                        // highlighted, and before any folder is open the first one counts as
                        // selected.
                        MailboxTreeList(
                            folders = state.folders,
                            query = "",
                            revealIds = setOfNotNull(state.selectedMailboxId),
                            selectedId = state.selectedMailboxId ?: state.folders.firstOrNull()?.id,
                            onSelect = { mailbox ->
                                showFolders = false
                                launch { state.openMailbox(mailbox) }
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp).testTag("mail-folders"),
                        )
                        // The folder the rename, delete and empty buttons act on; with none open
                        // only create is offered.
                        val open = state.folders.firstOrNull { it.id == state.selectedMailboxId }
                        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            TextButton(onClick = { folderDialog = FolderUiCommand(MailFolderAction.CREATE) }, modifier = Modifier.testTag("folder-create")) {
                                Text(tr("folder.create"))
                            }
                            if (open != null) {
                                // The inbox can be emptied but neither renamed nor deleted.
                                if (open.role != MailboxRole.INBOX) {
                                    TextButton(onClick = { folderDialog = FolderUiCommand(MailFolderAction.RENAME, open) }) { Text(tr("folder.rename")) }
                                    TextButton(onClick = { folderDialog = FolderUiCommand(MailFolderAction.DELETE, open) }) { Text(tr("folder.delete")) }
                                }
                                TextButton(onClick = { folderDialog = FolderUiCommand(MailFolderAction.EMPTY, open) }) { Text(tr("folder.empty")) }
                            }
                        }
                        HorizontalDivider()
                    }
                    // The batch bar shows while at least one message is selected; its first text
                    // is the count.
                    if (selected.isNotEmpty()) {
                        val deletedLabel = tr("mail.deleted_count", "count" to selected.size)
                        Row(Modifier.padding(horizontal = 8.dp).horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                            Text("${selected.size}", Modifier.padding(8.dp))
                            // The selection is copied before it is cleared, so the coroutine works
                            // on the messages chosen at tap time while the list leaves selection
                            // mode at once.
                            TextButton(onClick = {
                                val chosen = selected
                                selected = emptySet()
                                launch { state.batch(chosen, MailBatchAction.MARK_READ, null, undo, i18n, "") { launch { state.refresh() } } }
                            }) { Text(tr("mail.notification_mark_read")) }
                            // Only opens the move dialog; the selection stays until a target is
                            // picked.
                            TextButton(onClick = { batchMoving = true }, modifier = Modifier.testTag("mail-batch-move")) { Text(tr("mail.move")) }
                            TextButton(onClick = {
                                val chosen = selected
                                selected = emptySet()
                                launch { state.batch(chosen, MailBatchAction.DELETE, null, undo, i18n, deletedLabel) { launch { state.refresh() } } }
                            }, modifier = Modifier.testTag("mail-batch-delete")) { Text(tr("mail.delete")) }
                            TextButton(onClick = { selected = emptySet() }) { Text(tr("common.cancel")) }
                        }
                    }
                    // Outbox rows tap into one of two paths: a local draft opens through the
                    // recovery action, any other state shows in the outbox pane.
                    MailOutgoingList(state, recoveryOpen.value, !openingRecoveredDraft.value) { mail ->
                        if (mail.state == de.teltedex.caldavmail.domain.OutgoingMailState.DRAFT) {
                            // The call builds the click action and the trailing () runs it at once
                            // with the current draft, account and holders.
                            MailWorkspaceRecoveredDraftAction(
                                scope, openingRecoveredDraft, state.outbox, active, mail.draft,
                                // The workspace has no cancellation editor: such a draft shows in the outbox pane.
                                { draft -> outgoingId = draft.id },
                                { launch { state.refresh() } }, latestAccountKey, recoveryOpen, state.accounts, i18n, { view = it },
                                state.sender, composeDraft, composeAccount, composeSenderChoice, draftStatus,
                            )()
                        } else {
                            // Queued or failed mail is shown in the outbox pane rather than the
                            // composer.
                            outgoingId = mail.draft.id
                        }
                    }
                    // The list shows the state's messages after the attachment filter and the
                    // chosen sort.
                    MailMessageList(
                        listOptions.listed(state.messages, state.showsRecipients),
                        Modifier.weight(1f),
                        selected = selected,
                        onSelect = { message -> selected = if (message in selected) selected - message else selected + message },
                        onOlder = { launch { state.loadOlder() } }.takeUnless { state.olderReachedStart },
                        onSwipe = { message, left -> launch { state.swipe(message, left, undo, swipeDeletedLabel) } },
                    ) { message ->
                        if (selected.isNotEmpty()) {
                            selected = if (message in selected) selected - message else selected + message
                        } else if (state.folders.firstOrNull { sameImapFolderPath(it.id, message.mailboxId) }?.role == MailboxRole.DRAFTS) {
                            // A stored draft opens in the composer; a calendar cancellation draft in the reader.
                            openingDraftId.value = message.id
                            // Clears an earlier draft error before the new load.
                            draftStatus.value = ""
                            // Without a snapshot the uidValidity is 0.
                            val preview = PreviewMail(
                                message.id, message.senderName, message.subject, message.preview, "", !message.isRead,
                                mailboxId = message.mailboxId, uidValidity = state.snapshot?.uidValidity ?: 0L,
                            )
                            launch {
                                // The callback passed here is the fallback that opens the message
                                // in the reader, as used for a calendar cancellation draft.
                                loadImapDraftForEdit(
                                    active, preview, state.selectedMailboxId, {
                                        view = MobileMailView.DETAIL
                                        launch { state.open(message) }
                                    },
                                    latestMailbox, openingDraftId, active, false, { view = it },
                                    composeDraft, composeAccount, composeSenderChoice, draftStatus,
                                )
                            }
                        } else {
                            view = MobileMailView.DETAIL
                            launch { state.open(message) }
                        }
                    }
                }
            }
            // When the app root hosts undo, its offers show there; a second host here would show
            // them twice.
            if (sharedUndo == null) MailUndoHost(undo, Modifier.align(Alignment.BottomCenter))
        }
    }
    // The move dialog is drawn outside the Box, so it can open from the list's batch bar whatever
    // branch shows.
    if (batchMoving) {
        val movedLabel = tr("mail.moved")
        MailMoveDialog(state, onDismiss = { batchMoving = false }) { target ->
            val chosen = selected
            batchMoving = false
            selected = emptySet()
            // The selection taken at pick time is moved; the refresh callback reloads the folder
            // once the batch has run.
            launch { state.batch(chosen, MailBatchAction.MOVE, target, undo, i18n, movedLabel) { launch { state.refresh() } } }
        }
    }
    // Only a confirmed dialog runs the action; the name passed is the typed one for create and
    // rename.
    folderDialog?.let { command ->
        MailFolderDialog(command, onDismiss = { folderDialog = null }) { name ->
            folderDialog = null
            launch { state.folderAction(command.action, command.folder, name) }
        }
    }
    // Search needs an account; picking a hit switches to the reader before the hit's message has
    // loaded.
    if (searching && active != null) {
        AccountMailSearchDialog(
            account = active,
            initialQuery = "",
            reader = state.reader,
            onDismiss = { searching = false },
            onOpen = { hit ->
                searching = false
                view = MobileMailView.DETAIL
                launch { state.openSearchHit(hit) }
            },
        )
    }
}

/**
 * Draws the account name, a sideways-scrolling row of actions (folders, search, list options,
 * refresh, compose, add account) and, when there is more than one mail-capable account, a button
 * per account. Each button only calls the callback the workspace passed; refresh is disabled while
 * the state is loading.
 */
@Composable
private fun MailWorkspaceBar(
    state: MailWorkspaceState,
    onFolders: () -> Unit,
    onSearch: () -> Unit,
    onCompose: () -> Unit,
    onRefresh: () -> Unit,
    onAccount: (AccountDraft) -> Unit,
    onAddAccount: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        // A blank display name falls back to the address; with no active account the title is
        // empty.
        Text(
            state.activeAccount?.let { it.displayName.ifBlank { it.emailAddress } }.orEmpty(),
            Modifier.padding(8.dp),
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The actions scroll sideways on a narrow screen instead of squeezing the list away.
        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onFolders, modifier = Modifier.testTag("mail-folders-toggle")) { Text(tr("mail.folders")) }
            TextButton(onClick = onSearch, modifier = Modifier.testTag("mail-search")) { Text(tr("mail.search")) }
            MailListOptionsMenu(state)
            TextButton(onClick = onRefresh, enabled = !state.loading) { Text(tr("mail.refresh")) }
            Button(onClick = onCompose, modifier = Modifier.testTag("mail-compose")) { Text(tr("mail.compose")) }
            TextButton(onClick = onAddAccount, modifier = Modifier.testTag("mail-add-account")) { Text(tr("account.add")) }
        }
        // The same filter decides both whether the switcher shows and which accounts it lists, so
        // an account without mail support never shows here.
        if (state.accounts.count { it.supportsMailAccount() } > 1) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                state.accounts.filter { it.supportsMailAccount() }.forEach { account ->
                    TextButton(onClick = { onAccount(account) }) {
                        Text(account.displayName.ifBlank { account.emailAddress }, maxLines = 1)
                    }
                }
            }
        }
    }
}

/** The list's filters (unread, with attachments) and its sort, in one menu as on a phone. */
@Composable
private fun MailListOptionsMenu(state: MailWorkspaceState) {
    // Unread-only lives on the state and attachments-only on the shared list options; both feed
    // the same menu.
    val options = LocalMailListOptions.current
    var open by remember { mutableStateOf(false) }
    Box {
        // The button's label and weight change while either filter is on, so an active filter is
        // visible with the menu closed.
        val filtered = state.unreadOnly || options.attachmentsOnly
        TextButton(onClick = { open = true }, modifier = Modifier.testTag("mail-list-options")) {
            Text(tr(if (filtered) "menu.filter_active" else "menu.filter"), fontWeight = if (filtered) FontWeight.Bold else FontWeight.Normal)
        }
        DropdownMenu(open, onDismissRequest = { open = false }) {
            MailMessageFilterMenuItems(
                state.unreadOnly,
                options.attachmentsOnly,
                onUnread = {
                    open = false
                    state.unreadOnly = !state.unreadOnly
                },
                onAttachments = {
                    open = false
                    options.attachmentsOnly = !options.attachmentsOnly
                },
            )
            // Choosing a column hands it to sort.by, which returns the new sort; whether
            // recipients are shown is passed so the menu can fit a Sent folder.
            MobileMailSortMenuItems(options.sort, state.showsRecipients) { column -> options.sort = options.sort.by(column) }
        }
    }
}

/** The open folder's messages as the list options show them: filtered, then in the chosen order. */
private fun MailListOptions.listed(messages: List<MailMessageSummary>, showRecipients: Boolean): List<MailMessageSummary> {
    // Messages are keyed by folder and UID, for example "INBOX/42"; with attachmentsOnly set, a
    // message without attachments is dropped before sorting. Two entries with the same key keep
    // only the later one.
    val byKey = messages.filter { !attachmentsOnly || it.hasAttachments }.associateBy { "${it.mailboxId}/${it.id}" }
    // The sort works on PreviewMail copies; each sorted copy is mapped back to its summary through
    // the same folder/UID key, so the result holds the original summaries in the new order.
    return sort.apply(byKey.values.map { it.toPreviewMail(0L, showRecipients) }).map { byKey.getValue("${it.mailboxId}/${it.id}") }
}

/**
 * Lets the account filters in this file use the domain's mail check as an extension call.
 */
private fun AccountDraft.supportsMailAccount(): Boolean = de.teltedex.caldavmail.domain.supportsMail(this)

/**
 * The account's outbox above the list: mail waiting to be sent and, while [showDrafts], the local
 * drafts no composer has open (the recovery panel); [enabled] is false while one of them opens.
 */
@Composable
private fun MailOutgoingList(
    state: MailWorkspaceState,
    showDrafts: Boolean,
    enabled: Boolean,
    onOpen: (de.teltedex.caldavmail.domain.OutgoingMail) -> Unit,
) {
    // Without an active account nothing is listed.
    val account = state.activeAccount ?: return
    // Collecting the change counter makes each outbox change recompose this list and re-run the
    // load below.
    val revision by state.outbox.changes.collectAsState()
    var queued by remember { mutableStateOf(emptyList<de.teltedex.caldavmail.domain.OutgoingMail>()) }
    LaunchedEffect(account.accountKey(), revision) {
        // Drafts a composer still has open are left out, so only mail waiting to send and
        // left-behind drafts show.
        queued = state.outbox.list(account.accountKey(), includeOpenDrafts = false)
    }
    // While the recovery panel is closed, drafts are filtered out and only outgoing mail stays.
    queued.filter { showDrafts || it.state != de.teltedex.caldavmail.domain.OutgoingMailState.DRAFT }.forEach { mail ->
        Text(
            "${tr("outbox.status.${mail.state.name.lowercase()}")}: ${mail.draft.subject.ifBlank { tr("outbox.no_subject") }}",
            Modifier.fillMaxWidth().clickable(enabled) { onOpen(mail) }.padding(horizontal = 16.dp, vertical = 6.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The open folder's messages; a long press selects a message for the batch actions (a tap then
 * adds or removes others), a row swiped sideways outside a selection runs [onSwipe] (left true
 * for a swipe to the left), and the end of the list offers the next older page while there is one.
 */
@Composable
private fun MailMessageList(
    messages: List<MailMessageSummary>,
    modifier: Modifier,
    selected: Set<MailMessageSummary>,
    onSelect: (MailMessageSummary) -> Unit,
    onOlder: (() -> Unit)?,
    onSwipe: (MailMessageSummary, Boolean) -> Unit,
    onOpen: (MailMessageSummary) -> Unit,
) {
    // An empty list shows a notice and no Load older button.
    if (messages.isEmpty()) {
        Text(tr("mail.no_messages"), modifier.padding(24.dp))
        return
    }
    LazyColumn(modifier.fillMaxWidth().testTag("mail-list")) {
        // Rows are keyed by folder and UID so Compose keeps each row's state across reloads and
        // resorts.
        items(messages, key = { "${it.mailboxId}/${it.id}" }) { message ->
            val rowColor = if (message in selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent
            // onHorizontalSwipe reports a swipe to the left as 1.
            val swiped = MailListSwipeAction({ _, left -> onSwipe(message, left) }, message.toPreviewMail(0L))
            Column(
                Modifier.fillMaxWidth().background(rowColor).onHorizontalSwipe(selected.isEmpty()) { swiped(it > 0) }
                    .combinedClickable(onLongClick = { onSelect(message) }) { onOpen(message) }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                // Unread messages show their sender in bold; a blank name falls back to the
                // address.
                Text(
                    message.senderName.ifBlank { message.senderAddress },
                    fontWeight = if (message.isRead) FontWeight.Normal else FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(message.subject.ifBlank { tr("outbox.no_subject") }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The preview line is left out when blank, keeping rows with no preview shorter.
                if (message.preview.isNotBlank()) {
                    Text(message.preview, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            HorizontalDivider()
        }
        // The workspace passes null once the oldest messages are loaded, which hides the button.
        if (onOlder != null) {
            item { TextButton(onClick = onOlder, modifier = Modifier.testTag("mail-older")) { Text(tr("mail.load_older")) } }
        }
    }
}

/** Asks for the new folder name (create, rename) or a confirmation (delete, empty), then runs the action. */
@Composable
private fun MailFolderDialog(command: FolderUiCommand, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Keyed on the command so each new dialog starts with the folder's current name (empty when
    // creating) instead of the last text typed.
    var name by remember(command) { mutableStateOf(command.folder?.displayName.orEmpty()) }
    // Create and rename ask for a name; delete and empty show the folder's name as a confirmation.
    val naming = command.action == MailFolderAction.CREATE || command.action == MailFolderAction.RENAME
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("folder.${command.action.name.lowercase()}")) },
        text = {
            if (naming) {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth().testTag("folder-name"), label = { Text(tr("folder.name")) })
            } else {
                Text(command.folder?.displayName.orEmpty())
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name) }, enabled = !naming || name.isNotBlank(), modifier = Modifier.testTag("folder-confirm")) {
                Text(tr("common.ok"))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("common.cancel")) } },
    )
}

/**
 * Shows the open message with a scrollable header area of actions, address rows, attachments and
 * any invitation, and below it a pager whose pages follow the list. Commands that talk to the
 * server go through onAction, so their errors reach the workspace status. Moving and deleting call
 * onBack first, which closes the reader before the command runs. Reply, forward and address
 * actions end in onReply with a draft.
 */
@Composable
private fun MailReader(
    state: MailWorkspaceState,
    onBack: () -> Unit,
    onReply: (MailDraft) -> Unit,
    onAction: (suspend () -> Unit) -> Unit,
    undo: MailUndoState,
    invitationReplies: MailInvitationReplies,
) {
    // Without an open message the reader draws nothing; the workspace then shows the list.
    val message = state.openMessage ?: return
    // Null while the body loads; actions that need headers stay disabled until then.
    val content = state.content
    // The back key closes the reader as its Back button does.
    PlatformBackHandler(true, onBack)
    val i18n = LocalMorgaI18n.current
    var moving by remember { mutableStateOf(false) }
    // A MutableState shared with editAsNewTask and transferMessage, which are handed it, so
    // edit-as-new and move cannot run twice at once.
    val commandBusy = remember { mutableStateOf(false) }
    val deletedLabel = tr("mail.deleted")
    // The address whose add-to-contacts dialog is open, and what the last save did.
    var adding by remember { mutableStateOf<ReaderMailbox?>(null) }
    // Keyed on the message, so the contact save result does not carry over to the next page.
    var added by remember(message) { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // The pages follow the list as it is shown; a message opened from elsewhere (a search hit) is
    // the only page.
    val listed = LocalMailListOptions.current.listed(state.messages, state.showsRecipients)
    // When the open message is not in the listed set, the pager gets it as its only page, so
    // swiping cannot jump to unrelated messages.
    val shown = listed.takeIf { list -> list.any { it.pageId() == message.pageId() } } ?: listOf(message)
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onBack) { Text(tr("common.back")) }
                // Reply and forward stay disabled until the loaded content carries headers.
                TextButton(
                    enabled = content?.headers != null,
                    onClick = { content?.let { onReply(replyMailDraft(state.activeAccount, message.subject, it, i18n)) } },
                ) { Text(tr("mail.reply")) }
                TextButton(
                    enabled = content?.headers != null,
                    onClick = { content?.let { loaded -> onAction { onReply(state.forwardDraft(message, loaded, i18n)) } } },
                ) { Text(tr("mail.forward")) }
                TextButton(onClick = { moving = true }, enabled = !commandBusy.value) { Text(tr("mail.move")) }
                // The message as a new mail of the open account: its recipients, subject, body and
                // attachments in the composer, without reply headers.
                TextButton(
                    enabled = !commandBusy.value,
                    onClick = {
                        val account = state.activeAccount ?: return@TextButton
                        commandBusy.value = true
                        val mail = message.toPreviewMail(state.snapshot?.uidValidity ?: 0L)
                        onAction { editAsNewTask(account, message.mailboxId, mail, onReply, state.commandFeedback, commandBusy) }
                    },
                ) { Text(tr("mail.edit_as_new")) }
                // The label offers the opposite of the message's current read state.
                TextButton(onClick = { onAction { state.setRead(message, !message.isRead) } }, modifier = Modifier.testTag("mail-toggle-read")) {
                    Text(tr(if (message.isRead) "mail.mark_unread" else "mail.notification_mark_read"))
                }
                // Back runs first and closes the reader; the move with a null target and the
                // deleted label is then launched with undo.
                TextButton(onClick = {
                    onBack()
                    onAction { state.move(message, null, undo, deletedLabel) }
                }, modifier = Modifier.testTag("mail-delete")) { Text(tr("mail.delete")) }
            }
            // The sender and the To/Cc rows as the reader's header carries them: each address opens a
            // menu to write to it or to add it to a contact book.
            val header = PlatformHtmlMessageHeader(message.subject, message.senderName.ifBlank { message.senderAddress }, "", null, "")
                .withReadableAddresses(content?.headers, i18n)
            // Writing to an address starts a new draft with only that recipient.
            val composeTo: (ReaderMailbox) -> Unit = { onReply(MailDraft(to = it.email)) }
            // With no parsed sender mailbox, the sender is plain text without a menu.
            header.senderMailbox?.let { ReaderAddressLink(it, composeTo, { address -> adding = address }) } ?: Text(header.sender)
            header.addressRows.forEach { ReaderAddressRow(it, composeTo, { address -> adding = address }) }
            added?.let { Text(it) }
            if (content == null) {
                Text(tr("mail.loading_content"))
            } else {
                // Inline parts belong to the body; only the others get a button.
                content.attachments.filterNot { it.inline }.forEach { attachment ->
                    TextButton(onClick = { onAction { state.openAttachment(attachment) } }) { Text(attachment.fileName) }
                }
                // The invitation view gets onBack so an answer can close the reader.
                content.invitation?.let { MailReaderInvitation(state, message, it, invitationReplies, onBack) }
            }
        }
        HorizontalDivider()
        // The subject and the body swipe with their message; the header's button loads the
        // remote images, a tapped link opens outside the reader (mailto: in the composer).
        val loadImages = tr("mail.load_images")
        val noSubject = tr("outbox.no_subject")
        // Only the open message's page gets the body; the other pages are placeholders until a
        // swipe selects them and onPageSelected opens that message.
        MailReaderPager(
            pages = shown.map { it.readerPage(content.takeIf { _ -> it.pageId() == message.pageId() }, noSubject, loadImages) },
            selectedPageId = message.pageId(),
            onPageSelected = { id -> shown.firstOrNull { it.pageId() == id }?.let { next -> onAction { state.open(next) } } },
            onAction = { _, action ->
                when {
                    // The load-images button reports its enum name as the action.
                    action == ReaderImageButton.LOAD_IMAGES.name -> onAction { state.loadRemoteImages() }
                    action.startsWith("mailto:", ignoreCase = true) -> onReply(MailDraft(to = action.substringAfter(':').substringBefore('?')))
                    else -> runCatching {
                        context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(action)))
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().weight(1f).testTag("mail-html"),
        )
    }
    // The dialog's result picks which of two texts shows under the header.
    adding?.let { address ->
        AddReaderContactDialog(address, onDismiss = { adding = null }) { saved ->
            added = i18n.text(if (saved) "mail.address_contact_saved" else "mail.address_contact_present")
        }
    }
    // The target is picked first; without an active account the pick is dropped and the reader
    // stays open.
    if (moving) {
        MailMoveDialog(state, onDismiss = { moving = false }) { target ->
            moving = false
            val account = state.activeAccount ?: return@MailMoveDialog
            commandBusy.value = true
            val mail = message.toPreviewMail(state.snapshot?.uidValidity ?: 0L)
            // The reader closes before the transfer starts; the transfer then removes the message
            // from the list, refreshes and offers undo through these callbacks.
            onBack()
            onAction {
                transferMessage(
                    state.executor, account, mail, target, true, state::transferTargetUsed, i18n,
                    onMessageRemoved = { state.removeMessage(message) },
                    onMailboxMutationSync = { onAction { state.refresh() } },
                    onUndoAvailable = { request, result, label ->
                        offerMailUndo(undo, i18n, state.executor, { onAction { state.refresh() } }, request, result, label)
                    },
                    commandFeedback = state.commandFeedback,
                    commandBusy = commandBusy,
                )
            }
        }
    }
}

/**
 * Picks the folder messages move to: the open folder shows but cannot be picked, and the folders
 * used last come first.
 */
@Composable
private fun MailMoveDialog(state: MailWorkspaceState, onDismiss: () -> Unit, onSelect: (Mailbox) -> Unit) {
    // The source is the open folder or, before one is opened, the account's inbox; it is passed so
    // the picker keeps it out of the targets.
    val source = state.selectedMailboxId ?: state.activeAccount?.let(::inboxFolderId)
    MailboxTreePickerDialog(
        title = tr("mail.move"),
        folders = mailTransferTargets(state.folders, setOfNotNull(source)),
        onDismiss = onDismiss,
        onSelect = onSelect,
        header = { RecentTransferTargets(recentTransferTargets(state.folders, state.recentTransferIds), onSelect) },
    )
}

/**
 * The list entry as the first commit's message commands and list sort take it; [showRecipients]
 * (a Sent folder) names the recipients as the correspondents.
 */
private fun MailMessageSummary.toPreviewMail(uidValidity: Long, showRecipients: Boolean = false) = PreviewMail(
    id, senderName, subject, preview, "", !isRead,
    starred = isStarred,
    attachment = hasAttachments,
    mailboxId = mailboxId,
    senderAddress = senderAddress,
    listCorrespondents = if (showRecipients) recipientAddresses else senderName.ifBlank { senderAddress },
    timestamp = displayAtEpochMillis,
    attachmentBytes = attachmentBytes,
    uidValidity = uidValidity,
)

/** The reader pager's page id of a message: its folder and UID. */
private fun MailMessageSummary.pageId() = "$mailboxId/$id"

/**
 * The reader pager's page of a listed message; [content] is the open message's loaded body, and
 * a page without one shows its header only (a placeholder until the swipe opens it). A
 * plain-text body is shown as its text.
 */
private fun MailMessageSummary.readerPage(content: LoadedMessageContent?, noSubject: String, loadImagesLabel: String): PlatformHtmlMessagePage {
    // The content key changes when the HTML or text changes, by their hash codes; a page without
    // content keys as "placeholder".
    val loaded = content?.let { "${it.html.hashCode()}:${it.text.hashCode()}" } ?: "placeholder"
    return PlatformHtmlMessagePage(
        id = pageId(),
        contentKey = loaded,
        reloadKey = loaded,
        placeholder = content == null,
        allowExternalImages = false,
        readerHeader = PlatformHtmlMessageHeader(
            subject = subject.ifBlank { noSubject },
            sender = senderName.ifBlank { senderAddress },
            time = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
                .format(java.util.Date(displayAtEpochMillis)),
            recipient = null,
            avatar = senderName.ifBlank { senderAddress }.take(1).uppercase(),
            loadImagesLabel = loadImagesLabel.takeIf { content != null && containsRemoteImages(content.html) },
        ),
        buildDocumentTextZoomPercent = { 100 },
        buildHtml = { content?.readerHtml().orEmpty() },
    )
}

/**
 * Blank HTML falls back to the plain text in a wrapping pre block.
 */
private fun LoadedMessageContent.readerHtml(): String {
    if (html.isNotBlank()) return html
    // & is replaced first, so the entities added next are not escaped again: "a<b & c" becomes
    // "a&lt;b &amp; c".
    val escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    return "<pre style=\"white-space: pre-wrap; font: inherit\">$escaped</pre>"
}

/**
 * A mail account's form, on the first start and for each further account ([onClose] given: it
 * can be left, and closes once the account is saved): the address, password and servers typed by
 * hand. The address is looked up (ProviderDiscoveryJob) and a known provider's servers fill the
 * fields the user has not edited; Google and Microsoft sign in instead of a password, through
 * their dialogs.
 */
@Composable
private fun MailAccountSetup(state: MailWorkspaceState, modifier: Modifier, onClose: (() -> Unit)? = null) {
    // Builds a mail account from a typed address, password and server fields, with discovery
    // filling servers from the address while the user has not edited them. The typed values become
    // an AccountDraft in typed(), which uses the discovered profile only while the IMAP host still
    // matches it. Saving first tests the account through addAccount; a Google or Microsoft sign-in
    // saves it as already tested once the dialog links.
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    // Kept as a holder as well, because the discovery job is handed it and may change the address.
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    var password by remember { mutableStateOf("") }
    var imapHost by remember { mutableStateOf("") }
    // Default ports: 993 for IMAP and 465 for SMTP; typed() falls back to them when a field does
    // not parse.
    var imapPort by remember { mutableStateOf("993") }
    var smtpHost by remember { mutableStateOf("") }
    var smtpPort by remember { mutableStateOf("465") }
    var checking by remember { mutableStateOf(false) }
    val detecting = remember { mutableStateOf(false) }
    val profiles = remember { mutableStateOf(emptyList<ProviderConnectionProfile>()) }
    val calendarEndpoint = remember { mutableStateOf<String?>(null) }
    // Set by any edit to a server field; handed to the discovery job.
    val manuallyEdited = remember { mutableStateOf(false) }
    val providerStatus = remember { mutableStateOf<String?>(null) }
    // The last profile filled into the fields; typed() and the sign-in checks only trust it while
    // the IMAP host still matches.
    val autoFilled = remember { mutableStateOf<ProviderConnectionProfile?>(null) }
    var signIn by remember { mutableStateOf<AccountProvider?>(null) }
    val discovery = remember { defaultAccountProviderDiscovery() }
    // The server fields are a section of their own, open at first; a provider the user chooses
    // moves it (applyMailProviderDisclosure: Microsoft's sign-in needs none of them).
    val serverDetails = "account.mail_server_details"
    val sections = remember { SettingsDisclosureGroup().apply { open(serverDetails) } }
    // A null profile leaves the fields as they are; otherwise its hosts and ports replace the
    // typed ones and the server section follows the provider.
    fun apply(profile: ProviderConnectionProfile?, chosen: Boolean) {
        profile ?: return
        sections.applyMailProviderDisclosure(profile.provider, profile.suggestedUsername, chosen)
        imapHost = profile.imapHost
        imapPort = profile.imapPort.toString()
        smtpHost = profile.smtpHost
        smtpPort = profile.smtpPort.toString()
    }
    fun typed(): AccountDraft {
        // Editing the IMAP host away from the profile drops it: the account then uses the address
        // as username, the provider OTHER, password sign-in and default TLS.
        val profile = autoFilled.value?.takeIf { it.imapHost == imapHost.trim() }
        return AccountDraft(
            emailAddress = email.trim(),
            username = profile?.suggestedUsername ?: email.trim(),
            password = password,
            imapHost = imapHost.trim(),
            imapPort = imapPort.toIntOrNull() ?: 993,
            smtpHost = smtpHost.trim(),
            smtpPort = smtpPort.toIntOrNull() ?: 465,
            calendarUrl = "",
            provider = profile?.provider ?: AccountProvider.OTHER,
            authentication = profile?.authentication ?: AccountAuthentication.PASSWORD,
            imapTlsMode = profile?.imapTlsMode ?: MailTlsMode.DEFAULT,
            smtpTlsMode = profile?.smtpTlsMode ?: MailTlsMode.DEFAULT,
        )
    }
    // Each change of the address restarts discovery and cancels the previous run; text without '@'
    // passes a null address.
    LaunchedEffect(email) {
        val address = email.trim().takeIf { '@' in it }
        ProviderDiscoveryJob(
            address, discovery, i18n, ::apply, detecting, emailState, profiles, calendarEndpoint, manuallyEdited, providerStatus, autoFilled,
        ).run(this)
    }
    // The sign-in choice comes only from an auto-filled OAuth2 profile whose IMAP host is still in
    // the field.
    val oauth = autoFilled.value?.takeIf { it.authentication == AccountAuthentication.OAUTH2 && it.imapHost == imapHost.trim() }
    Column(modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (onClose != null) TextButton(onClick = onClose) { Text(tr("common.cancel")) }
        Text(tr("account.add"), style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth().testTag("account-email"), label = { Text(tr("account.email")) })
        providerStatus.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        if (oauth?.provider == AccountProvider.GOOGLE) {
            Button(onClick = { signIn = AccountProvider.GOOGLE }) { Text(tr("account.google_sign_in")) }
        }
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth().testTag("account-password"), label = { Text(tr("account.password")) })
        TextButton(onClick = { sections.toggle(serverDetails) }) { Text(tr(serverDetails)) }
        // Server fields only show while their section is open; any edit there marks the form as
        // edited by hand.
        if (sections.openSection == serverDetails) {
            OutlinedTextField(imapHost, { imapHost = it; manuallyEdited.value = true }, Modifier.fillMaxWidth().testTag("account-imap-host"), label = { Text(tr("account.imap_host")) })
            OutlinedTextField(imapPort, { imapPort = it; manuallyEdited.value = true }, Modifier.fillMaxWidth().testTag("account-imap-port"), label = { Text(tr("account.imap_port")) })
            OutlinedTextField(smtpHost, { smtpHost = it; manuallyEdited.value = true }, Modifier.fillMaxWidth().testTag("account-smtp-host"), label = { Text(tr("account.smtp_host")) })
            OutlinedTextField(smtpPort, { smtpPort = it; manuallyEdited.value = true }, Modifier.fillMaxWidth().testTag("account-smtp-port"), label = { Text(tr("account.smtp_port")) })
        }
        state.status?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Saving needs an address and a password and is disabled while a check runs.
        Button(
            enabled = !checking && email.isNotBlank() && password.isNotBlank(),
            modifier = Modifier.testTag("account-save"),
            onClick = {
                checking = true
                scope.launch {
                    try {
                        // The form closes only when addAccount returns null; other results leave
                        // it open.
                        if (state.addAccount(typed()) == null) onClose?.invoke()
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (error: Exception) {
                        state.status = safeUiError(error)
                    } finally {
                        // The button is enabled again whether the check succeeded, failed or was
                        // cancelled.
                        checking = false
                    }
                }
            },
        ) { Text(tr("account.test_and_save")) }
        // Microsoft addresses are not told apart by their domain, so its sign-in is always offered.
        TextButton(enabled = '@' in email, onClick = {
            apply(microsoftMailProviderProfile(), true)
            autoFilled.value = microsoftMailProviderProfile()
            signIn = AccountProvider.MICROSOFT
        }) { Text(tr("account.microsoft_sign_in")) }
    }
    // A linked sign-in has checked the mailbox with its token: the account is saved as it is.
    val linked: () -> Unit = {
        val account = typed()
        signIn = null
        scope.launch {
            try {
                if (state.addAccount(account, tested = true) == null) onClose?.invoke()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                state.status = safeUiError(error)
            }
        }
    }
    // At most one sign-in dialog shows; dismissing it clears signIn and returns to the form.
    when (signIn) {
        AccountProvider.GOOGLE -> GoogleMailSignInDialog(typed(), onDismiss = { signIn = null }, onLinked = linked)
        AccountProvider.MICROSOFT -> MicrosoftMailSignInDialog(
            typed(),
            remember { MicrosoftMailCredentialStore(platformSecureTextStorage()) },
            onDismiss = { signIn = null },
            onLinked = linked,
        )
        else -> Unit
    }
}
