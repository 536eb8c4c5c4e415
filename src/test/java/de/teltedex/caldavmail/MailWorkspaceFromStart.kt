/*
 * Sets up each mail test from the app's start. Before every test the base class creates a local
 * mail server, installs AndroidKeyStoreStandIn and initializes secure storage, and it closes the
 * server afterwards. Tests open MainActivity either empty or, through withAccount, with the
 * server's account already saved. They drive the Compose UI through ComposeNodes by translated
 * label or test tag. Results are read on the server's side (received messages, folders, flags) or
 * from the app's stores and WorkManager. The settle and await helpers keep the UI running while
 * they poll, so work the app starts in the background can finish.
 */
package de.teltedex.caldavmail

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import jakarta.mail.internet.MimeMultipart
import androidkeystore.AndroidKeyStoreStandIn
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import de.teltedex.caldavmail.domain.MailNotificationOpenActivity
import de.teltedex.caldavmail.domain.MailNotificationReplyActivity
import de.teltedex.caldavmail.domain.MailTestServer
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultOfflineCache
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.domain.mailSyncWorkName
import de.teltedex.caldavmail.domain.refreshAndroidBackgroundInbox
import de.teltedex.caldavmail.protocol.ComposeNodes
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import kotlinx.coroutines.runBlocking
import microsoft.login.MicrosoftLoginStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/**
 * M1 (edit, remove), M2, M3, M4 (refresh, prefetch), M5, M6, M7, M8, M9 and M10 from the app's start (MainActivity) on GreenMail: one class a job, since
 * the app's stores stay in the process (surefire starts a JVM per class).
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
abstract class MailWorkspaceFromStart {
    /**
     * Set anew in start before each test and closed in stop after it, so each test method begins
     * with its own server.
     */
    protected lateinit var server: MailTestServer
    /**
     * A getter, not a stored value, so each read returns the application Robolectric holds at that
     * moment.
     */
    protected val app get() = RuntimeEnvironment.getApplication()
    /**
     * Built on first use inside a test body, which comes after start has run, so the labels match
     * the language the app itself loads.
     */
    protected val i18n by lazy { MorgaI18n(runBlocking { defaultLanguageStore().load() }) }

    @Before
    fun start() {
        // These steps run before any activity is opened, so the app's first reads happen with the
        // server, the key store and secure storage in place.
        server = MailTestServer()
        AndroidKeyStoreStandIn.install()
        startAppProviders()
        initializeSecureStorage(app)
    }

    @After
    fun stop() = server.close()

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, so the
     * returned activity is already on screen; a null intent lets Robolectric supply a default one.
     */
    protected fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    protected fun withAccount(): ComposeNodes {
        // Saved before MainActivity opens, so the app starts with the server's account already
        // present.
        runBlocking { defaultAccountStore().save(server.account()) }
        return ComposeNodes(open(MainActivity::class.java))
    }

    protected fun ComposeNodes.clickTag(tag: String) {
        // settle gets a predicate over all semantics nodes and returns the nodes it stopped on;
        // the tag is searched again in that list, because the predicate only tells that such a
        // node exists.
        val node = settle { all -> all.any { it.config.getOrNull(SemanticsProperties.TestTag) == tag } }
            .first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
        // The node's OnClick semantics action is invoked directly rather than through a touch, so
        // the node's position on screen plays no part; !! throws if the action carries no lambda.
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Waits until [read] gives a value while the UI runs. */
    protected fun <T : Any> ComposeNodes.await(read: () -> T?): T {
        var value: T? = null
        // value ?: read() stops calling read once it has given a value, so a later null from read
        // cannot undo it; settle ends when the lambda returns true.
        settle { value = value ?: read(); value != null }
        return value!!
    }

    /** alice's messages in [folder] on the server. */
    protected fun serverFolder(folder: String) = server.mail.managers.imapHostManager
        .getFolder(server.mail.managers.userManager.getUser("alice@example.test"), folder).messages.map { it.mimeMessage }

    /** Writes a mail to bob from the workspace's composer. */
    protected fun ComposeNodes.compose(subject: String) {
        // Waits for the empty-inbox text first, so this helper only fits an account whose inbox
        // has no messages; sending is left to the caller.
        shows(i18n.text("mail.no_messages"))
        clickTag("mail-compose")
        type(i18n.text("mail.to"), "bob@example.test")
        type(i18n.text("mail.subject"), subject)
    }
}

/**
 * Checks that neither sign-in path saves an account by itself: Google fails without a granted
 * token, and Microsoft stops at showing its device code.
 */
class MailSignInFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun googleAndMicrosoftSignInFromTheAccountFormGrantNothingByThemselves() {
        MicrosoftLoginStandIn().use { login ->
            System.setProperty("morga.microsoftLoginUrl", login.endpoint())
            val ui = ComposeNodes(open(MainActivity::class.java))
            ui.type(i18n.text("account.email"), "alice@gmail.com")
            // The address names Google: its sign-in replaces the password; without a grant it fails.
            ui.click(i18n.text("account.google_sign_in"))
            ui.click(i18n.text("account.google_connect"))
            // No grant was made with Identity in this test, so the Google connect attempt can only
            // fail.
            ui.shows(i18n.text("account.google_sign_in_failed"))
            ui.click(i18n.text("action.cancel"))
            // The IMAP host field being back shows that Cancel left the Google mode and returned
            // to the plain form.
            ui.shows(i18n.text("account.imap_host"))
            ui.click(i18n.text("account.microsoft_sign_in"))
            // Microsoft chosen closes the server fields: its sign-in needs none of them.
            ui.settle { all -> all.none { it.config.getOrNull(SemanticsProperties.TestTag) == "account-imap-host" } }
            // Microsoft's device code comes from its stand-in and waits for the user.
            ui.click(i18n.text("account.microsoft_get_code"))
            ui.shows("STAND-IN")
            // Checked after the code is shown: at this point neither sign-in has stored an
            // account.
            assertTrue(runBlocking { defaultAccountStore().list() }.isEmpty())
        }
    }
}

class MailFoldersFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun folderCreatedFromTheWorkspace() {
        val ui = withAccount()
        ui.clickTag("mail-folders-toggle")
        // Waiting for Archive makes sure the folder list has loaded before the create button is
        // used.
        ui.shows("Archive")
        ui.click(i18n.text("folder.create"))
        ui.type(i18n.text("folder.name"), "Projekte")
        ui.clickTag("folder-confirm")
        ui.shows("Projekte")
        val alice = server.mail.managers.userManager.getUser("alice@example.test")
        // The new folder is checked on the server, not only in the app's list.
        assertTrue(server.mail.managers.imapHostManager.getFolder(alice, "Projekte") != null)
        // Renamed, the folder keeps its place among the folders the calendar mail scan reads.
        val key = server.account().accountKey()
        // The preference maps this account's key to Projekte before the rename, so the await below
        // can only pass if the rename rewrote that entry.
        runBlocking { defaultPreferencesStore().let { it.save(it.load().copy(calendarMailFolders = mapOf(key to listOf("Projekte")))) } }
        // Projekte is opened first, so the rename below is reached with that folder selected.
        ui.click("Projekte")
        ui.clickTag("mail-folders-toggle")
        ui.click(i18n.text("folder.rename"))
        ui.type(i18n.text("folder.name"), "Kunden")
        ui.clickTag("folder-confirm")
        // takeIf turns any other list into null, so await keeps waiting until the entry is exactly
        // Kunden; an old Projekte and a missing key both read as null.
        ui.await { runBlocking { defaultPreferencesStore().load() }.calendarMailFolders[key]?.takeIf { it == listOf("Kunden") } }
    }
}

class MailReplyFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun replyWrittenInTheReaderIsSent() {
        server.deliver("Frage")
        val ui = withAccount()
        ui.click("Frage")
        ui.click(i18n.text("mail.reply"))
        ui.click(i18n.text("outbox.send"))
        // The reply is looked for on the server's received list, under the original subject with
        // the Re: prefix.
        ui.settle { server.mail.receivedMessages.any { it.subject == "Re: Frage" } }
        val reply = server.mail.receivedMessages.single { it.subject == "Re: Frage" }
        // single() fails if the reply went to more than one address.
        assertEquals("bob@example.test", reply.allRecipients.single().toString())
    }
}

class MailSettingsFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun syncIntervalChangedInMailSettingsReschedulesTheBackgroundSync() {
        val ui = withAccount()
        ui.shows(i18n.text("mail.no_messages"))
        AppScreen.click(i18n.text("menu.workspaces"))
        AppScreen.click(i18n.text("nav.mail_settings"))
        // Typing the new interval is the only step; no save button is clicked, so the value has to
        // be stored and applied from the field itself.
        ui.type(i18n.text("account.sync_interval_minutes"), "30")
        val work = WorkManager.getInstance(app)
        // The unique work name is derived from the account, here with interval 30; work appearing
        // under that name shows the sync was enqueued again after the change.
        ui.settle { work.getWorkInfosForUniqueWork(mailSyncWorkName(server.account().copy(mailSyncIntervalMinutes = 30))).get().isNotEmpty() }
        // The stored account holds the new interval, and single() fails if the change created a
        // second account.
        assertEquals(30, runBlocking { defaultAccountStore().list() }.single().mailSyncIntervalMinutes)
        // Work under the old name, derived from the account with its original interval, must all
        // be cancelled; all() on an empty list is also true.
        assertTrue(work.getWorkInfosForUniqueWork(mailSyncWorkName(server.account())).get().all { it.state == WorkInfo.State.CANCELLED })
    }
}

class MailNotificationFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun newMailNotificationOpensTheMessageAndItsReplyIsSent() {
        val account = server.account()
        // The first refresh runs while the inbox is empty and Neu arrives between the two, so the
        // second refresh is the one that finds it.
        runBlocking {
            defaultAccountStore().save(account)
            refreshAndroidBackgroundInbox(account) { account }
            server.deliver("Neu")
            refreshAndroidBackgroundInbox(account) { account }
        }
        val manager = app.getSystemService(NotificationManager::class.java)
        // The one notification carrying actions is picked; any notification without actions is
        // passed over.
        val child = shadowOf(manager).allNotifications.single { it.actions?.isNotEmpty() == true }

        // Tapping the notification: its trampoline hands the message to the app, which opens it.
        open(MailNotificationOpenActivity::class.java, shadowOf(child.contentIntent).savedIntent)
        // The trampoline starts MainActivity; nextStartedActivity takes that started intent, so
        // the app is opened with what the trampoline sent.
        ComposeNodes(open(MainActivity::class.java, shadowOf(app).nextStartedActivity)).showsPage("Hallo Neu")

        // Its reply action opens the reply screen with the answer addressed to the sender.
        val reply = child.actions.single { shadowOf(it.actionIntent).savedIntent.action == "morga.mail.reply" }
        val intent = Intent(shadowOf(reply.actionIntent).savedIntent)
        val ui = ComposeNodes(open(MailNotificationReplyActivity::class.java, intent))
        ui.click(i18n.text("outbox.send"))
        // Sending from the reply screen is checked on the server under the Re: prefix.
        ui.settle { server.mail.receivedMessages.any { it.subject == "Re: Neu" } }
    }
}

class MailAttachmentFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun attachmentOfAnOpenedMessageOpensInAnotherApp() {
        // pdf = true delivers Vertrag with a PDF attachment, which the reader shows as doc.pdf.
        server.deliver("Vertrag", pdf = true)
        val ui = withAccount()
        ui.click("Vertrag")
        ui.showsPage("Hallo Vertrag")
        ui.click("doc.pdf")
        // The file goes to another app as a content URI of the app's FileProvider.
        val view = ui.await { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW } }
        // !! fails the test if the VIEW intent carries no URI.
        val uri = view.data!!
        assertEquals("${app.packageName}.fileprovider", uri.authority)
        // file_paths.xml names the cache folder after itself, so the URI's path is the file's.
        assertEquals("%PDF-1", File(app.cacheDir, uri.path!!).readText())
    }
}

class MailComposeAttachmentFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun filePickedInTheComposerIsSentAndFoundInSent() {
        // The activity is kept, unlike with withAccount, because its content resolver is primed
        // and the picker result is delivered to it.
        runBlocking { defaultAccountStore().save(server.account()) }
        val activity = open(MainActivity::class.java)
        val ui = ComposeNodes(activity)
        ui.compose("Bericht")
        val file = Uri.parse("content://files/plan.txt")
        // Robolectric's resolver returns these bytes for this URI, so the app reads notes when it
        // opens the picked file.
        shadowOf(activity.contentResolver).registerInputStream(file, "notes".byteInputStream())
        // The button is found by its content description, matched with the translated
        // calendar.add_attachment key.
        val button = ui.settle { all -> all.any { i18n.text("calendar.add_attachment") in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
            .first { i18n.text("calendar.add_attachment") in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        button.config[SemanticsActions.OnClick].action!!.invoke()
        // The system picker answers MainActivity's request 4105.
        val picker = ui.await { shadowOf(activity).nextStartedActivityForResult }
        // The request code is checked, so a result sent for any other request would not count.
        assertEquals(4105, picker.requestCode)
        // receiveResult hands RESULT_OK and the picked URI back as the answer to the picker's
        // request.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(file))
        // Anhang is the name the composer shows for the file, and the same name is the part's file
        // name below.
        ui.shows("Anhang")
        ui.click(i18n.text("outbox.send"))

        val received = ui.await { server.mail.receivedMessages.firstOrNull { it.subject == "Bericht" } }
        // The multipart body is split into its parts, and single() demands exactly one part named
        // Anhang.
        val part = (received.content as MimeMultipart).let { parts -> (0 until parts.count).map(parts::getBodyPart) }.single { it.fileName == "Anhang" }
        assertEquals("notes", part.inputStream.readBytes().decodeToString())
        // Waiting for the copy in Sent on the server first means the folder opened next has the
        // message to show.
        ui.await { serverFolder("Sent").firstOrNull { it.subject == "Bericht" } }
        ui.clickTag("mail-folders-toggle")
        ui.click("Sent")
        ui.shows("Bericht")
    }
}

class MailDraftFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun draftClosedInTheComposerIsReopenedFromDraftsAndSent() {
        val ui = withAccount()
        ui.compose("Notiz")
        // Leaving the composer with the back tag is what files the composition as a draft on the
        // server.
        ui.clickTag("compose-back")
        ui.await { serverFolder("Drafts").firstOrNull { it.subject == "Notiz" } }
        ui.clickTag("mail-folders-toggle")
        ui.click("Drafts")
        ui.click("Notiz")
        ui.click(i18n.text("outbox.send"))
        val sent = ui.await { server.mail.receivedMessages.firstOrNull { it.subject == "Notiz" } }
        assertEquals("bob@example.test", sent.allRecipients.single().toString())
        // The sent draft leaves the Drafts folder.
        ui.await { serverFolder("Drafts").none { it.subject == "Notiz" }.takeIf { it } }

        // A composition left without Back (another section opened) is kept on the device and
        // offered again above the list; it opens in the composer as it was.
        ui.clickTag("mail-compose")
        ui.type(i18n.text("mail.to"), "carol@example.test")
        ui.type(i18n.text("mail.subject"), "Rückfrage")
        // Going to mail settings and back to mail leaves the composer without Back, which is the
        // case the app keeps on the device.
        AppScreen.click(i18n.text("menu.workspaces"))
        AppScreen.click(i18n.text("nav.mail_settings"))
        AppScreen.click(i18n.text("menu.workspaces"))
        AppScreen.click(i18n.text("nav.mail"))
        // The kept composition's row reads as the translated draft status, a colon and its
        // subject.
        ui.click("${i18n.text("outbox.status.draft")}: Rückfrage")
        ui.click(i18n.text("outbox.send"))
        val recovered = ui.await { server.mail.receivedMessages.firstOrNull { it.subject == "Rückfrage" } }
        // The recovered message still has carol as its only recipient, so the recipient typed
        // before leaving was kept as well.
        assertEquals("carol@example.test", recovered.allRecipients.single().toString())
    }
}

class MailAccountEditFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun accountSettingChangedAndAccountRemovedInMailSettings() {
        val ui = withAccount()
        ui.shows(i18n.text("mail.no_messages"))
        AppScreen.click(i18n.text("menu.workspaces"))
        AppScreen.click(i18n.text("nav.mail_settings"))
        // The current flag is read from a fresh account value, so the settle waits for the stored
        // flag to flip, whichever way it started.
        val notify = server.account().notifyNewMail
        ui.clickTag("settings-notify")
        ui.settle { runBlocking { defaultAccountStore().list() }.single().notifyNewMail != notify }
        ui.clickTag("settings-remove-account")
        // The removal asks first (the device calendars' account removal dialog).
        de.teltedex.caldavmail.ui.WindowNodes.click(app.getString(R.string.remove))
        ui.shows(i18n.text("mail.no_account"))
        assertTrue(runBlocking { defaultAccountStore().list() }.isEmpty())
        // The removed account's background sync is cancelled with it.
        val work = WorkManager.getInstance(app)
        // isNotEmpty makes work under that name required, and all() then demands that every entry
        // is cancelled.
        ui.settle { work.getWorkInfosForUniqueWork(mailSyncWorkName(server.account())).get().let { it.isNotEmpty() && it.all { info -> info.state == WorkInfo.State.CANCELLED } } }
    }
}

class MailRefreshFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun refreshShowsNewMailWhoseBodyIsPrefetchedForReadingOffline() {
        val ui = withAccount()
        ui.shows(i18n.text("mail.no_messages"))
        // Delivered after the empty inbox has shown, so only the refresh below can bring the
        // message in.
        server.deliver("Später")
        ui.click(i18n.text("mail.refresh"))
        ui.shows("Später")
        val inbox = server.mail.managers.imapHostManager.getInbox(server.mail.managers.userManager.getUser("alice@example.test"))
        // The cache lookup is keyed by account, folder and the server inbox's uidValidity;
        // singleOrNull waits until exactly one uid is cached.
        ui.await { runBlocking { defaultOfflineCache().cachedMessageUids(server.account(), "INBOX", inbox.uidValidity) }.singleOrNull() }
        // Without the server the prefetched body still opens.
        server.close()
        ui.click("Später")
        ui.showsPage("Hallo Später")
    }
}

class MailSearchFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun accountSearchListsTheMatchingMessageWhichOpens() {
        server.deliver("Rechnung")
        server.deliver("Urlaub")
        val ui = withAccount()
        // Waiting for Urlaub, the later of the two deliveries, ensures the list has loaded before
        // the search opens.
        ui.shows("Urlaub")
        ui.clickTag("mail-search")
        // The search dialog's window: the one with its hint (a time zone dialog may be open as well).
        val label = i18n.text("mail.search")
        val hint = i18n.text("mail.search_server_hint")
        // Lists a node and all of its descendants, depth first with the node first.
        fun below(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::below)
        // Climbs from the node showing the hint to its root and lists everything under that root,
        // which keeps later lookups inside the search dialog's window.
        fun dialog() = below(generateSequence(ui.settle { all -> all.any { hint in ui.texts(it) } }.first { hint in ui.texts(it) }) { it.parent }.last())
        // The field is the node that accepts text and has the search label among its descendants.
        val field = dialog().first { SemanticsActions.SetText in it.config && below(it).any { child -> ui.texts(child) == listOf(label) } }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Rechnung"))
        // The button shares the label but takes clicks, takes no text and is not disabled; await
        // waits until it is enabled after the field is filled.
        val button = ui.await { dialog().firstOrNull { SemanticsActions.OnClick in it.config && SemanticsProperties.Disabled !in it.config && SemanticsActions.SetText !in it.config && below(it).any { child -> ui.texts(child) == listOf(label) } } }
        button.config[SemanticsActions.OnClick].action!!.invoke()
        // The hit is listed in the dialog, beside the list's own row; the other message is not.
        AppScreen.waitFor { AppScreen.texts().count { it == "Rechnung" } == 2 && AppScreen.texts().count { it == "Urlaub" } == 1 }
        AppScreen.click("Rechnung")
        ui.shows(i18n.text("mail.reply"))
        ui.showsPage("Hallo Rechnung")
    }
}

class MailActionsFromStartTest : MailWorkspaceFromStart() {
    private fun ComposeNodes.longPress(text: String) {
        val node = settle { all -> all.any { text in texts(it) } }.first { text in texts(it) }
        // Climbs from the text node to the nearest ancestor that has a long-click action and
        // invokes it.
        generateSequence(node) { it.parent }.first { SemanticsActions.OnLongClick in it.config }
            .config[SemanticsActions.OnLongClick].action!!.invoke()
    }

    /** A finger drags the list row showing [text] sideways across half the screen, to the left when [left]. */
    private fun ComposeNodes.swipe(root: View, text: String, left: Boolean) {
        val node = settle { all -> all.any { text in texts(it) } }.first { text in texts(it) }
        // Searches the view tree depth first for the first view that is a Compose root; its width
        // sets the swipe length.
        fun composeView(view: View): View? = view.takeIf { it is ViewRootForTest }
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeView(group.getChildAt(it)) } }
        val compose = checkNotNull(composeView(root))
        // The gesture starts at the row's centre in root coordinates and keeps the same y
        // throughout.
        val (x, y) = node.boundsInRoot.center.let { it.x to it.y }
        // Half of the root's width: a root 1080 px wide gives -540 to the left, so each of the ten
        // moves shifts x by -54.
        val distance = compose.width * if (left) -0.5f else 0.5f
        // All events share this down time and each event is stamped 16 ms after the one before, so
        // the twelve events (down, ten moves, up) span 176 ms; the up is sent at the last move's
        // position.
        val down = SystemClock.uptimeMillis()
        (listOf(MotionEvent.ACTION_DOWN to 0) + (1..10).map { MotionEvent.ACTION_MOVE to it } + listOf(MotionEvent.ACTION_UP to 10)).forEachIndexed { index, (action, step) ->
            val event = MotionEvent.obtain(down, down + index * 16L, action, x + distance * step / 10, y, 0)
            compose.dispatchTouchEvent(event)
            event.recycle()
            // The main looper is idled after each event, so Compose handles it before the next one
            // is sent.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun messageMarkedReadAndDeletedFromTheListComesBackWithUndo() {
        server.deliver("Termin")
        runBlocking { defaultAccountStore().save(server.account()) }
        val activity = open(MainActivity::class.java)
        val ui = ComposeNodes(activity)
        // A function rather than a list, so every call reads the server inbox anew.
        val inbox = { serverFolder("INBOX").filter { it.subject == "Termin" } }
        ui.longPress("Termin")
        ui.click(i18n.text("mail.notification_mark_read"))
        // The wait lasts until the server's copy carries the SEEN flag.
        ui.await { inbox().singleOrNull()?.takeIf { it.isSet(jakarta.mail.Flags.Flag.SEEN) } }
        ui.longPress("Termin")
        ui.clickTag("mail-batch-delete")
        // isEmpty().takeIf { it } gives true or null, so await waits until the message is gone.
        ui.await { inbox().isEmpty().takeIf { it } }
        ui.click("Undo")
        ui.await { inbox().singleOrNull() }
        ui.shows("Termin")
        // A row swiped to the right toggles read (the mail preferences' default), to the left deletes it.
        ui.swipe(activity.window.decorView, "Termin", left = false)
        ui.await { inbox().singleOrNull()?.takeIf { !it.isSet(jakarta.mail.Flags.Flag.SEEN) } }
        ui.swipe(activity.window.decorView, "Termin", left = true)
        ui.await { inbox().isEmpty().takeIf { it } }
        // After the left swipe, the deleted message is looked for in the server's Trash folder.
        ui.await { serverFolder("Trash").firstOrNull { it.subject == "Termin" } }
    }
}
