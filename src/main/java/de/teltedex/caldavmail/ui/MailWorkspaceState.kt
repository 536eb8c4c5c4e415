package de.teltedex.caldavmail.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.AccountCalendarDiscovery
import de.teltedex.caldavmail.domain.AccountConnectionTester
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountFolderManager
import de.teltedex.caldavmail.domain.AccountMailSearchHit
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.AccountMessageCacheSynchronizer
import de.teltedex.caldavmail.domain.AccountMessageActionExecutor
import de.teltedex.caldavmail.domain.AccountMessageContentReader
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.AccountStore
import de.teltedex.caldavmail.domain.AttachmentSummary
import de.teltedex.caldavmail.domain.CalendarEventAttachment
import de.teltedex.caldavmail.domain.ConnectionCheckState
import de.teltedex.caldavmail.domain.LoadedMessageContent
import de.teltedex.caldavmail.domain.MailBatchAction
import de.teltedex.caldavmail.domain.MailBatchRequest
import de.teltedex.caldavmail.domain.MailConnectionProtocol
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailFolderAction
import de.teltedex.caldavmail.domain.MailFolderRequest
import de.teltedex.caldavmail.domain.MailMessageSummary
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.MailSwipeAction
import de.teltedex.caldavmail.domain.Mailbox
import de.teltedex.caldavmail.domain.MailboxRole
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.PreferencesStore
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.afterFolderChange
import de.teltedex.caldavmail.domain.appendMailAttachment
import de.teltedex.caldavmail.domain.appendOlderPage
import de.teltedex.caldavmail.domain.defaultFolderManager
import de.teltedex.caldavmail.domain.executeMailBatch
import de.teltedex.caldavmail.domain.mailFolderChildPath
import de.teltedex.caldavmail.domain.oldestUidIn
import de.teltedex.caldavmail.domain.remapFolderPath
import de.teltedex.caldavmail.domain.withLoadedHistory
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarDiscovery
import de.teltedex.caldavmail.domain.defaultConnectionTester
import de.teltedex.caldavmail.domain.defaultDiagnosticService
import de.teltedex.caldavmail.domain.defaultMessageCacheSynchronizer
import de.teltedex.caldavmail.domain.defaultMailOutbox
import de.teltedex.caldavmail.domain.defaultMailboxReader
import de.teltedex.caldavmail.domain.defaultMessageActionExecutor
import de.teltedex.caldavmail.domain.defaultMessageContentReader
import de.teltedex.caldavmail.domain.defaultMessageSender
import de.teltedex.caldavmail.domain.defaultOfflineCache
import de.teltedex.caldavmail.domain.inboxFolderId
import de.teltedex.caldavmail.domain.mailAccountForWorkspaceRequest
import de.teltedex.caldavmail.domain.resolveMailNotificationTarget
import de.teltedex.caldavmail.domain.sameImapFolderPath
import de.teltedex.caldavmail.domain.scheduleMailBackgroundSync
import de.teltedex.caldavmail.domain.supportsMail
import java.util.Base64
import de.teltedex.caldavmail.domain.testMailAccountConnections
import de.teltedex.caldavmail.domain.withVerifiedMailServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The mail workspace's state and the steps it runs on the account's servers: accounts, the open
 * folder and message, and the actions on them. It lives outside composition so that the shell
 * can keep one instance for the app's lifetime and the steps can run without a screen. Every
 * service comes from the app's defaults unless a caller passes its own.
 */
class MailWorkspaceState internal constructor(
    internal val accountStore: AccountStore = defaultAccountStore(),
    val reader: AccountMailboxReader = defaultMailboxReader(),
    val contentReader: AccountMessageContentReader = defaultMessageContentReader(),
    val executor: AccountMessageActionExecutor = defaultMessageActionExecutor(),
    val sender: AccountMessageSender = defaultMessageSender(),
    val outbox: MailOutbox = defaultMailOutbox(),
    val offlineCache: OfflineCache = defaultOfflineCache(),
    val tester: AccountConnectionTester = defaultConnectionTester(),
    val folderManager: AccountFolderManager = defaultFolderManager(),
    val cacheSynchronizer: AccountMessageCacheSynchronizer = defaultMessageCacheSynchronizer(),
    val calendarDiscovery: AccountCalendarDiscovery = defaultCalendarDiscovery(),
    private val preferencesStore: PreferencesStore = defaultPreferencesStore(),
) {
    // Held as states, not only delegates: prefetchMailbox checks them again once its load is done.
    private val activeAccountState = mutableStateOf<AccountDraft?>(null)
    private val snapshotState = mutableStateOf<MailboxSnapshot?>(null)
    private val selectedMailboxIdState = mutableStateOf<String?>(null)
    private val historyLoadedState = mutableStateOf(false)
    /** Counts folder and account switches, so a prefetch of the previous folder prunes nothing. */
    private val folderLoadGeneration = mutableStateOf(0)
    private val prefetchMutex = Mutex()
    // The holders the first commit's account steps (updateAccountSettings, SaveConfiguredAccountAction,
    // removeAccountAndReload, loadAccountInbox) write; the ones this state has no use of its own for
    // are kept for them alone.
    private val accountsState = mutableStateOf<List<AccountDraft>>(emptyList())
    private val fromCacheState = mutableStateOf(false)
    private val loadingState = mutableStateOf(false)
    private val statusState = mutableStateOf<String?>(null)
    private val unreadOnlyState = mutableStateOf(false)
    private val olderReachedStartState = mutableStateOf(false)
    private val olderPageJob = mutableStateOf<Job?>(null)
    private val olderLoading = mutableStateOf(false)
    private val olderError = mutableStateOf<String?>(null)
    private val folderLoadJob = mutableStateOf<Job?>(null)
    private val mailboxRefreshJob = mutableStateOf<Job?>(null)
    private val messageCacheSyncJob = mutableStateOf<Job?>(null)
    private val selectedMailboxName = mutableStateOf<String?>(null)
    private val mailboxMutationRevisions = mutableMapOf<String, Int>()
    /** Where the steps' later work (the prefetch of a loaded inbox) runs, beyond the page that began them. */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** Raised when a saved change switches new-mail notifications on: the settings ask for the background setup. */
    val requestMailBackgroundSetup = mutableStateOf(false)

    var accounts by accountsState
        private set
    var activeAccount by activeAccountState
        private set
    var snapshot by snapshotState
        private set
    var fromCache by fromCacheState
        private set
    var selectedMailboxId by selectedMailboxIdState
        private set
    var openMessage by mutableStateOf<MailMessageSummary?>(null)
        private set
    var content by mutableStateOf<LoadedMessageContent?>(null)
        private set
    var loading by loadingState
        private set
    var status by statusState
    /** Shows only unread messages of the open folder. */
    var unreadOnly by unreadOnlyState
    /** True once older pages were added, so a refresh keeps them; false again on another folder. */
    private var historyLoaded by historyLoadedState
    var olderReachedStart by olderReachedStartState
        private set
    /** The folders messages were moved to, last first: the move dialog offers them on top. */
    var recentTransferIds by mutableStateOf(emptyList<String>())
        private set
    /** What the last message command reports when it offers no undo (its failure). */
    val commandFeedback = mutableStateOf<String?>(null)

    val folders: List<Mailbox> get() = snapshot?.mailboxes.orEmpty()

    /** A Sent folder's list names the recipients, not the sender (the list sort follows it). */
    val showsRecipients: Boolean get() = folders.firstOrNull { it.id == selectedMailboxId }?.role == MailboxRole.SENT

    /** Messages of the open folder; the inbox is the default folder of a snapshot. */
    val messages: List<MailMessageSummary>
        get() {
            val account = activeAccount ?: return emptyList()
            val folder = selectedMailboxId ?: inboxFolderId(account)
            return snapshot?.messages.orEmpty().filter { sameImapFolderPath(it.mailboxId, folder) && (!unreadOnly || !it.isRead) }
        }

    /** Reads the stored accounts, picks the stored active one and loads its inbox. */
    suspend fun loadAccounts() {
        accounts = accountStore.list()
        val active = accountStore.load()?.takeIf { supportsMail(it) } ?: accounts.firstOrNull { supportsMail(it) }
        scheduleMailBackgroundSync(accounts)
        if (active != null) selectAccount(active)
    }

    /**
     * Tests IMAP and SMTP with the typed settings and saves the account only when both pass, so a
     * wrong password never reaches the store. Returns the failed check, or null when saved. The
     * same test looks for the account's CalDAV calendars and address book, which are saved with
     * it. An account a Google or Microsoft sign-in already checked ([tested]) is saved as it is.
     */
    suspend fun addAccount(account: AccountDraft, tested: Boolean = false): ConnectionCheckState? {
        val checked = if (tested) account else {
            val result = testMailAccountConnections(account, tester, calendarDiscovery)
            listOf(result.imap, result.smtp).firstOrNull { !it.success }?.let { failed ->
                status = failed.detail
                return failed
            }
            account.withVerifiedMailServices(result)
        }
        accountStore.save(checked)
        loadAccounts()
        selectAccount(accounts.first { it.accountKey() == account.accountKey() })
        return null
    }

    /** A loaded inbox's bodies go to the offline cache after the load, as [refresh] does. */
    private val prefetchLoaded: (AccountDraft, MailboxSnapshot, String?) -> Unit = { account, loaded, folder ->
        val generation = folderLoadGeneration.value
        appScope.launch {
            prefetchMailbox(
                prefetchMutex, defaultDiagnosticService(), offlineCache, account, folder ?: inboxFolderId(account), loaded,
                cacheSynchronizer, generation, snapshotState, historyLoadedState, folderLoadGeneration, activeAccountState,
                selectedMailboxIdState,
            )
        }
    }

    // The workspace posts no new-mail notifications of its own (the background sync does) and
    // keeps no record of connection failures beyond [status], which the steps set themselves.
    private val noNewMailNotice: (AccountDraft, MailboxSnapshot, List<MailMessageSummary>) -> Unit = { _, _, _ -> }
    private val noConnectionRecord: () -> Unit = {}
    private val noFailureRecord: (Exception) -> Unit = {}

    /**
     * Applies [change] to the stored account (the settings page, through updateAccountSettings)
     * and reschedules the background sync; the change is applied to what is stored, so an earlier
     * change is not undone.
     */
    suspend fun updateAccount(accountKey: String, change: (AccountDraft) -> AccountDraft, i18n: MorgaI18n) {
        updateAccountSettings(
            accountStore, accountKey, i18n, change, accountsState, activeAccountState, mailboxMutationRevisions, appScope,
            olderPageJob, olderLoading, olderError, historyLoadedState, olderReachedStartState, folderLoadJob,
            mailboxRefreshJob, messageCacheSyncJob, folderLoadGeneration, unreadOnlyState, selectedMailboxIdState,
            selectedMailboxName, snapshotState, fromCacheState, loadingState, statusState, offlineCache, prefetchLoaded,
            reader, noNewMailNotice, noConnectionRecord, noFailureRecord, requestMailBackgroundSetup,
        )
        scheduleMailBackgroundSync(accounts)
    }

    /**
     * Stores an account edited in the settings form (SaveConfiguredAccountAction: the active inbox
     * follows it, its address book is connected when its check found one) and reschedules the
     * background sync.
     */
    suspend fun saveAccount(account: AccountDraft, i18n: MorgaI18n) {
        SaveConfiguredAccountAction(
            account, accountStore, i18n, defaultDiagnosticService(), activeAccountState, accountsState,
            mailboxMutationRevisions, appScope, olderPageJob, olderLoading, olderError, historyLoadedState,
            olderReachedStartState, folderLoadJob, mailboxRefreshJob, messageCacheSyncJob, folderLoadGeneration,
            unreadOnlyState, selectedMailboxIdState, selectedMailboxName, snapshotState, fromCacheState, loadingState,
            statusState, offlineCache, prefetchLoaded, reader, noNewMailNotice, noConnectionRecord, noFailureRecord,
            requestMailBackgroundSetup,
        )()
        scheduleMailBackgroundSync(accounts)
    }

    /** Removes the account and its outbox (removeAccountAndReload); the next stored account's inbox opens. */
    suspend fun removeAccount(account: AccountDraft, i18n: MorgaI18n) {
        val wasActive = activeAccount?.accountKey() == account.accountKey()
        removeAccountAndReload(
            account, accountStore, statusState, accountsState, activeAccountState, i18n, mailboxMutationRevisions,
            appScope, olderPageJob, olderLoading, olderError, historyLoadedState, olderReachedStartState, folderLoadJob,
            mailboxRefreshJob, messageCacheSyncJob, folderLoadGeneration, unreadOnlyState, selectedMailboxIdState,
            selectedMailboxName, snapshotState, fromCacheState, loadingState, offlineCache, prefetchLoaded, reader,
            noNewMailNotice, noConnectionRecord, noFailureRecord,
        )
        // The removed account's open message goes with it.
        if (wasActive) closeMessage()
        scheduleMailBackgroundSync(accounts)
    }

    /** Shows the cached inbox at once, then the server's. */
    suspend fun selectAccount(account: AccountDraft) {
        if (activeAccount?.accountKey() != account.accountKey()) {
            activeAccount = account
            accountStore.select(account.accountKey())
            folderLoadGeneration.value++
            selectedMailboxId = null
            historyLoaded = false
            olderReachedStart = false
            closeMessage()
            snapshot = offlineCache.loadMailbox(account)
            fromCache = snapshot != null
        }
        refresh()
    }

    /**
     * Loads the open folder (or the inbox) from the server and caches it, then prefetches the
     * folder's message bodies into the offline cache so they open without the server.
     */
    suspend fun refresh() {
        val account = activeAccount ?: return
        loading = true
        val generation = folderLoadGeneration.value
        val folder = selectedMailboxId
        val loaded = try {
            val loaded = reader.load(account, 50, folder, snapshot)
            if (activeAccount?.accountKey() != account.accountKey() || selectedMailboxId != folder) return
            // A load that ran with the server or login settings changed (or the account removed) meanwhile is dropped.
            if (!refreshMailboxAccountAvailable(account, accountsState)) return
            val previous = snapshot
            snapshot = if (historyLoaded && previous != null) loaded.withLoadedHistory(previous, folder ?: inboxFolderId(account)) else loaded
            fromCache = false
            status = null
            offlineCache.saveMailbox(account, loaded, folder, countsFromServer = true)
            loaded
        } catch (error: Exception) {
            if (error is kotlinx.coroutines.CancellationException) throw error
            status = safeUiError(error)
            return
        } finally {
            loading = false
        }
        prefetchMailbox(
            prefetchMutex, defaultDiagnosticService(), offlineCache, account, folder ?: inboxFolderId(account), loaded,
            cacheSynchronizer, generation, snapshotState, historyLoadedState, folderLoadGeneration, activeAccountState,
            selectedMailboxIdState,
        )
    }

    suspend fun openMailbox(mailbox: Mailbox) {
        val account = activeAccount ?: return
        selectedMailboxId = mailbox.id.takeUnless { sameImapFolderPath(it, inboxFolderId(account)) }
        folderLoadGeneration.value++
        historyLoaded = false
        olderReachedStart = false
        closeMessage()
        refresh()
    }

    /** Loads a message's body (from the cache when there) and marks it read on the server. */
    suspend fun open(message: MailMessageSummary) {
        val account = activeAccount ?: return
        val uidValidity = snapshot?.uidValidity ?: 0L
        openMessage = message
        content = offlineCache.loadMessage(account, message.mailboxId, message.id, uidValidity)
        try {
            val loaded = contentReader.load(account, message.mailboxId, message.id, uidValidity = uidValidity)
            if (openMessage != message) return
            content = loaded
            offlineCache.saveMessage(account, message.mailboxId, message.id, loaded, uidValidity)
            if (!message.isRead) setRead(message, true)
        } catch (error: Exception) {
            if (error is kotlinx.coroutines.CancellationException) throw error
            status = safeUiError(error)
        }
    }

    /**
     * Embeds the open message's remote images once the user asks for them; each image shows as it
     * arrives, and the result is cached with the images loaded.
     */
    suspend fun loadRemoteImages() {
        val account = activeAccount ?: return
        val message = openMessage ?: return
        val loaded = content ?: return
        val updated = contentReader.loadRemoteImages(loaded, true, emptySet()) { partial -> if (openMessage == message) content = partial }
        val uidValidity = snapshot?.uidValidity ?: 0L
        offlineCache.saveMessage(account, message.mailboxId, message.id, updated, uidValidity)
        offlineCache.markMessageImagesLoaded(account, message.mailboxId, message.id, uidValidity)
        if (openMessage == message) content = updated
    }

    fun closeMessage() {
        openMessage = null
        content = null
    }

    /** Opens a search hit: its folder becomes the open one and the message is loaded. */
    suspend fun openSearchHit(hit: AccountMailSearchHit) {
        val account = accounts.firstOrNull { it.accountKey() == hit.accountKey } ?: return
        if (activeAccount?.accountKey() != account.accountKey()) selectAccount(account)
        openMailbox(hit.mailbox)
        open(hit.message)
    }

    /** A notification's message: the account becomes active and the message opens once found. */
    suspend fun openRequest(request: WorkspaceOpenRequest) {
        val account = mailAccountForWorkspaceRequest(request, accounts) ?: return
        selectAccount(account)
        val target = request.mailTarget ?: return
        resolveMailNotificationTarget(target, account, snapshot, fromCache, reader)?.let { open(it) }
    }

    suspend fun readAttachment(attachment: AttachmentSummary): ByteArray {
        val account = checkNotNull(activeAccount)
        val message = checkNotNull(openMessage)
        return contentReader.readAttachment(account, message.mailboxId, message.id, attachment, snapshot?.uidValidity ?: 0L)
    }

    suspend fun openAttachment(attachment: AttachmentSummary) {
        val account = checkNotNull(activeAccount)
        val message = checkNotNull(openMessage)
        contentReader.openAttachment(account, message.mailboxId, message.id, attachment, snapshot?.uidValidity ?: 0L)
    }

    /**
     * The open message as a new mail to forward: "Fwd:" subject, the original quoted under the
     * account's forward signature, and the original's attachments read from the server into the
     * draft's MIME, so they travel with it as a picked file does.
     */
    suspend fun forwardDraft(message: MailMessageSummary, loaded: LoadedMessageContent, i18n: MorgaI18n): MailDraft {
        val account = checkNotNull(activeAccount)
        val quoted = quotedMail(account, ComposeSignatureKind.FORWARD, loaded, i18n)
        var mime = ""
        loaded.attachments.filterNot { it.inline }.forEach { attachment ->
            val bytes = readAttachment(attachment)
            val file = CalendarEventAttachment(attachment.fileName, attachment.mimeType, bytes.size, Base64.getEncoder().encodeToString(bytes))
            mime = appendMailAttachment(mime, file)
        }
        return MailDraft(
            accountKey = account.accountKey(),
            subject = forwardSubject(message.subject),
            body = quoted.text,
            bodyHtml = quoted.html,
            encodedMime = mime,
        )
    }

    suspend fun setRead(message: MailMessageSummary, read: Boolean) {
        val account = activeAccount ?: return
        val uidValidity = snapshot?.uidValidity ?: 0L
        executor.setRead(account, message.mailboxId, message.id, read, uidValidity)
        snapshot = snapshot?.let { current ->
            current.copy(messages = current.messages.map { if (it == message) it.copy(isRead = read) else it })
        }
        // The reader shows the open message: it takes the new state, so its next toggle goes the other way.
        if (openMessage == message) openMessage = message.copy(isRead = read)
        offlineCache.updateReadStatus(account, selectedMailboxId.orEmpty(), message.mailboxId, uidValidity, setOf(message.id), read)
    }

    /**
     * Moves the message (to Trash for delete) and offers an undo that moves it back; the list
     * drops it at once and the next refresh shows the server's state.
     */
    suspend fun move(message: MailMessageSummary, target: Mailbox?, undo: MailUndoState?, undoLabel: String = "") {
        val account = activeAccount ?: return
        val uidValidity = snapshot?.uidValidity ?: 0L
        val result = if (target == null) {
            executor.execute(account, message.mailboxId, message.id, MailSwipeAction.DELETE, uidValidity)
        } else {
            executor.transfer(account, message.mailboxId, message.id, target.id, true, uidValidity)
        }
        removeMessage(message)
        val moved = result.transferTarget ?: return
        undo?.offer(undoLabel) {
            executor.undoTransfer(account, moved, message.mailboxId, uidValidity, false)
            refresh()
        }
    }

    /**
     * A list row swiped sideways: the mail preferences name each direction's action (left deletes
     * with an undo offer and right toggles read, unless the user chose otherwise).
     */
    suspend fun swipe(message: MailMessageSummary, left: Boolean, undo: MailUndoState, deletedLabel: String) {
        val preferences = preferencesStore.load()
        when (if (left) preferences.swipeLeftAction else preferences.swipeRightAction) {
            MailSwipeAction.DELETE -> move(message, null, undo, deletedLabel)
            MailSwipeAction.TOGGLE_READ -> setRead(message, !message.isRead)
        }
    }

    /** Drops a moved message from the list at once; the next refresh shows the server's state. */
    fun removeMessage(message: MailMessageSummary) {
        if (openMessage == message) closeMessage()
        snapshot = snapshot?.let { current -> current.copy(messages = current.messages - message) }
    }

    fun transferTargetUsed(mailboxId: String) {
        recentTransferIds = listOf(mailboxId) + (recentTransferIds - mailboxId)
    }

    /** Adds the next 50 older messages of the open folder below the list, until the server has none left. */
    suspend fun loadOlder() {
        val account = activeAccount ?: return
        val current = snapshot ?: return
        val folder = selectedMailboxId ?: inboxFolderId(account)
        val oldest = current.oldestUidIn(folder) ?: return
        val sent = folders.firstOrNull { sameImapFolderPath(it.id, folder) }?.role == MailboxRole.SENT
        val page = reader.loadOlder(account, folder, current.uidValidity, oldest, 50, sent)
        if (snapshot !== current) return
        snapshot = current.appendOlderPage(folder, oldest, page)
        historyLoaded = true
        olderReachedStart = page.reachedStart
    }

    /**
     * Creates a top-level folder (no [folder]) or renames, deletes or empties [folder] on the
     * server; the account's folder-role mapping and the preferences naming folders follow a
     * renamed or deleted folder, and a deleted open folder gives way to the inbox.
     */
    suspend fun folderAction(action: MailFolderAction, folder: Mailbox?, name: String = "") {
        val account = activeAccount ?: return
        val delimiter = folder?.hierarchyDelimiter ?: folders.firstOrNull()?.hierarchyDelimiter ?: "/"
        val request = MailFolderRequest(
            accountKey = account.accountKey(),
            action = action,
            sourceId = folder?.id.orEmpty(),
            targetId = when (action) {
                MailFolderAction.CREATE -> mailFolderChildPath("", name, delimiter)
                MailFolderAction.RENAME -> mailFolderChildPath(checkNotNull(folder).id.substringBeforeLast(delimiter, ""), name, delimiter)
                else -> ""
            },
            delimiter = delimiter,
        )
        folderManager.execute(account, request)
        // The preferences that name folders (processed invitations, calendar mail folders) follow too.
        preferencesStore.load().let { current -> current.afterFolderChange(request).takeIf { it != current }?.let { preferencesStore.save(it) } }
        accountStore.updateMailboxOverrides(request)?.let { updated ->
            accounts = accountStore.list()
            activeAccount = updated
        }
        selectedMailboxId = selectedMailboxId?.let { request.remapFolderPath(it) }
        refresh()
    }

    /**
     * Marks, moves or deletes the [selected] messages of the open folder in one request; a move or
     * delete is offered for undo with [label], and [onMailboxMutationSync] reloads after an undo.
     */
    suspend fun batch(
        selected: Collection<MailMessageSummary>,
        action: MailBatchAction,
        target: Mailbox?,
        undo: MailUndoState,
        i18n: MorgaI18n,
        label: String,
        onMailboxMutationSync: (String) -> Unit,
    ) {
        val account = activeAccount ?: return
        val request = MailBatchRequest(
            accountKey = account.accountKey(),
            sourceMailboxId = selectedMailboxId ?: inboxFolderId(account),
            messageIds = selected.mapTo(linkedSetOf()) { it.id },
            action = action,
            sourceUidValidity = snapshot?.uidValidity ?: 0L,
            targetMailboxId = target?.id.orEmpty(),
        )
        val result = executeMailBatch(account, request, executor)
        result.lastFailure?.let { status = safeUiError(it) }
        if (target != null && result.succeeded.isNotEmpty()) transferTargetUsed(target.id)
        offerMailUndo(undo, i18n, executor, onMailboxMutationSync, request, result, label)
        refresh()
    }

    /** The folder a delete moves to, for the UI's label. */
    val trash: Mailbox? get() = folders.firstOrNull { it.role == MailboxRole.TRASH }
}
