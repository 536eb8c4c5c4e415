/*
 * Exercises the reader's and the list's message commands from a started app against GreenMail.
 * Each class delivers its messages first, starts through withAccount or opens MainActivity itself,
 * and acts through ComposeNodes. It then waits on the server's folders or received messages, so
 * the server state, not only the screen, proves the result. longPress climbs from a row's text to
 * its long-clickable ancestor to start a selection. tapInMenu lays out every window, popups
 * included, inside settle's rounds so that a menu's items become clickable.
 */
package de.teltedex.caldavmail

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import com.icegreen.greenmail.util.GreenMailUtil
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.protocol.ComposeNodes
import de.teltedex.caldavmail.ui.AppScreen
import jakarta.mail.Flags
import jakarta.mail.internet.MimeMultipart
import kotlinx.coroutines.runBlocking
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The reader's and the list's message commands from the app's start on GreenMail, one class a job
 * (set-up in MailWorkspaceFromStart).
 */
class MailMarkUnreadFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun readMessageMarkedUnreadInTheReaderIsUnseenOnTheServer() {
        server.deliver("Termin")
        val ui = withAccount()
        // Each call reads the SEEN flag afresh from the server's INBOX, so the awaits poll the
        // server, not the app. single fails if the subject shows more than once.
        val seen = { serverFolder("INBOX").single { it.subject == "Termin" }.isSet(Flags.Flag.SEEN) }
        ui.click("Termin")
        ui.showsPage("Hallo Termin")
        // Opening must set SEEN on the server before the unread command runs. Otherwise the later
        // wait for an unseen flag would pass without the command.
        ui.await { seen().takeIf { it } }
        // The opened message is read now: the reader offers the way back.
        ui.click(i18n.text("mail.mark_unread"))
        ui.await { (!seen()).takeIf { it } }
        // Once the message is unread, the reader shows the mark-read label instead.
        ui.shows(i18n.text("mail.notification_mark_read"))
    }
}

class MailForwardFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun messageForwardedFromTheReaderReachesTheRecipientWithItsAttachment() {
        // With pdf = true the message carries an attachment that the test later finds as doc.pdf
        // with the bytes "%PDF-1".
        server.deliver("Vertrag", pdf = true)
        val ui = withAccount()
        ui.click("Vertrag")
        ui.shows("doc.pdf")
        ui.click(i18n.text("mail.forward"))
        ui.type(i18n.text("mail.to"), "carol@example.test")
        ui.click(i18n.text("outbox.send"))

        // The forward is found among all messages the server received by its "Fwd: " subject.
        // await retries until it arrives.
        val sent = ui.await { server.mail.receivedMessages.firstOrNull { it.subject == "Fwd: Vertrag" } }
        assertEquals("carol@example.test", sent.allRecipients.single().toString())
        // The forward is expected to be multipart, and its body parts are listed so the attachment
        // and the quoted text can be checked separately.
        val parts = (sent.content as MimeMultipart).let { mixed -> (0 until mixed.count).map(mixed::getBodyPart) }
        assertEquals("%PDF-1", parts.single { it.fileName == "doc.pdf" }.inputStream.readBytes().decodeToString())
        // The original is quoted in the text.
        assertTrue(parts.any { it.isMimeType("text/plain") && "Hallo Vertrag" in it.content.toString() })
    }
}

/** Long-presses the list row showing [text]: it selects the message for the batch actions. */
private fun ComposeNodes.longPress(text: String) {
    // settle waits until some node shows the text. The long-click action sits on an ancestor row,
    // so the walk climbs parents until one has OnLongClick. If none has it, first throws.
    val node = settle { all -> all.any { text in texts(it) } }.first { text in texts(it) }
    generateSequence(node) { it.parent }.first { SemanticsActions.OnLongClick in it.config }
        .config[SemanticsActions.OnLongClick].action!!.invoke()
}

class MailBatchMoveFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun twoMessagesMovedToAnotherFolderInOneBatch() {
        // Four messages are delivered: two are moved to Archive, and two are deleted later.
        listOf("Urlaub", "Werbung", "Angebot", "Rechnung").forEach { server.deliver(it) }
        val ui = withAccount()
        // The long press selects "Angebot". With a selection active, the plain click on "Rechnung"
        // adds it to the batch.
        ui.longPress("Angebot")
        ui.click("Rechnung")
        ui.clickTag("mail-batch-move")
        ui.click("Archive")
        // The subjects are sorted, so the order in which the server lists Archive does not matter.
        ui.await { serverFolder("Archive").map { it.subject }.sorted().takeIf { it == listOf("Angebot", "Rechnung") } }
        // A batch delete right after: its own snackbar shows below the move's, still shown, once the
        // server has answered, and its Undo (not the move's, listed first) brings the deleted two back.
        ui.longPress("Urlaub")
        ui.click("Werbung")
        ui.clickTag("mail-batch-delete")
        // The delete counts as answered once Trash holds two messages on the server.
        ui.await { serverFolder("Trash").takeIf { it.size == 2 } }
        val deleted = i18n.text("mail.deleted_count", mapOf("count" to 2))
        // below lists a node and all its descendants depth-first. undoIn picks the first clickable
        // node in a subtree whose own subtree shows "Undo".
        fun below(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::below)
        fun undoIn(node: SemanticsNode) = below(node).firstOrNull { SemanticsActions.OnClick in it.config && below(it).any { "Undo" in ui.texts(it) } }
        val label = ui.settle { all -> all.any { deleted in ui.texts(it) } }.first { deleted in ui.texts(it) }
        // The walk goes up from the delete's count label, and the first ancestor holding an Undo
        // button is the delete's snackbar. That clicks the delete's Undo rather than the move's,
        // which comes first in the whole tree.
        generateSequence(label) { it.parent }.firstNotNullOf(::undoIn).config[SemanticsActions.OnClick].action!!.invoke()
        // Undo brings both deleted messages back to INBOX, while Archive still holds the two moved
        // ones.
        ui.await { serverFolder("INBOX").map { it.subject }.sorted().takeIf { it == listOf("Urlaub", "Werbung") } }
        assertEquals(listOf("Angebot", "Rechnung"), serverFolder("Archive").map { it.subject }.sorted())
        // The folder used comes first the next time.
        ui.longPress("Urlaub")
        ui.clickTag("mail-batch-move")
        // The move picker now shows the recent-folders heading, because Archive was used.
        ui.shows(i18n.text("mail.recent_folders"))
    }
}

class MailSecondAccountFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun secondAccountAddedBesideTheFirstShowsItsInbox() {
        server.deliver("Für Alice")
        // setUser adds carol's mailbox to GreenMail, and deliver stores her message directly in it
        // without SMTP.
        val carol = server.mail.setUser("carol@example.test", "carol@example.test", "secret2")
        carol.deliver(GreenMailUtil.createTextEmail("carol@example.test", "bob@example.test", "Für Carol", "Hallo Carol", server.mail.smtps.serverSetup))
        val ui = withAccount()
        ui.shows("Für Alice")
        ui.clickTag("mail-add-account")
        ui.type(i18n.text("account.email"), "carol@example.test")
        ui.type(i18n.text("account.password"), "secret2")
        ui.type(i18n.text("account.imap_host"), "127.0.0.1")
        ui.type(i18n.text("account.imap_port"), server.mail.imaps.port.toString())
        ui.type(i18n.text("account.smtp_host"), "127.0.0.1")
        ui.type(i18n.text("account.smtp_port"), server.mail.smtps.port.toString())
        // The host and ports point the form at the local GreenMail IMAPS and SMTPS servers.
        ui.click(i18n.text("account.test_and_save"))
        ui.shows("Für Carol")
        // The addresses are compared as a set, so the order in which the store lists accounts does
        // not matter.
        assertEquals(setOf("alice@example.test", "carol@example.test"), runBlocking { defaultAccountStore().list() }.map { it.emailAddress }.toSet())
        // Both stay: the first account's inbox opens again from the account row.
        ui.click("alice@example.test")
        ui.shows("Für Alice")
    }
}

class MailSignatureFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun newMailCarriesTheAccountSignature() {
        // The account is stored with its signature before MainActivity opens, so the composer
        // starts with the signature already set.
        runBlocking { defaultAccountStore().save(server.account().copy(signature = "Viele Grüße\nAlice")) }
        val ui = ComposeNodes(open(MainActivity::class.java))
        ui.compose("Gruß")
        ui.click(i18n.text("outbox.send"))
        val sent = ui.await { server.mail.receivedMessages.firstOrNull { it.subject == "Gruß" } }
        assertTrue(sent.content.toString(), "Viele Grüße\nAlice" in sent.content.toString().replace("\r\n", "\n"))
    }
}

/**
 * Taps [label] in an open menu. A menu is a popup window of its own, whose position loop keeps
 * AppScreen's looper rounds from ending: the UI runs in ComposeNodes' bounded rounds, and each
 * round lays the app's windows out so the menu's items exist.
 */
private fun ComposeNodes.tapInMenu(label: String) {
    // Collects each Compose root in a view tree, recursing through view groups.
    fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }
    // WindowManagerGlobal's private mViews list holds the root view of every window, the menu's
    // popup included, so it is read by reflection.
    val views = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
    // Each round measures and lays out every Compose root and then checks whether the label is
    // clickable. settle repeats this until it is.
    settle {
        @Suppress("UNCHECKED_CAST")
        (views.get(WindowManagerGlobal.getInstance()) as List<View>).toList().flatMap(::roots).forEach { it.measureAndLayoutForTest() }
        AppScreen.clickable(label) != null
    }
    // The item is tapped by invoking its semantics OnClick action.
    AppScreen.clickable(label)!!.config[SemanticsActions.OnClick].action!!.invoke()
}

class MailSortFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun listSortedBySender() {
        val alice = server.mail.managers.userManager.getUser("alice@example.test")
        listOf("Mia", "Anna", "Zora").forEach { name ->
            val from = "$name <${name.lowercase()}@example.test>"
            alice.deliver(GreenMailUtil.createTextEmail("alice@example.test", from, "Von $name", "Hallo", server.mail.smtps.serverSetup))
        }
        val ui = withAccount()
        ui.shows("Von Zora")
        ui.clickTag("mail-list-options")
        // The menu's sort entry currently names the date column. Tapping it lists the columns, and
        // the sender column is taken next.
        ui.tapInMenu(i18n.text("mail.sort_by", mapOf("column" to i18n.text("mail.date_label"))))
        ui.tapInMenu(i18n.text("mail.from_label"))
        // Sorted by sender, the rows read Anna, Mia, Zora, which differs from the delivery order
        // Mia, Anna, Zora.
        ui.settle { AppScreen.texts().filter { it.startsWith("Von ") } == listOf("Von Anna", "Von Mia", "Von Zora") }
    }
}

class MailReaderSwipeFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun swipeInTheReaderOpensTheNextMessage() {
        listOf("Angebot", "Rechnung").forEach { server.deliver(it) }
        val ui = withAccount()
        // The list's upper row opens; a swipe to the left goes to the row below it.
        val (first, next) = ui.await { AppScreen.texts().filter { it == "Angebot" || it == "Rechnung" }.takeIf { it.size == 2 } }
        ui.click(first)
        ui.showsPage("Hallo $first")
        val seen = { subject: String -> serverFolder("INBOX").single { it.subject == subject }.isSet(Flags.Flag.SEEN) }
        // The next message must still be unseen before the swipe, so its SEEN flag afterwards
        // shows that the swipe opened it.
        assertFalse(seen(next))
        // The reader's pager is the first ViewPager2 among the ancestors of one of its web views.
        val pager = ui.await { ui.webViews().firstNotNullOfOrNull { view -> generateSequence(view.parent) { it.parent }.filterIsInstance<ViewPager2>().firstOrNull() } }
        // The drag distance is taken from the width, so the pager must be laid out first.
        ui.settle { pager.width > 0 }
        pager.beginFakeDrag()
        // The drag goes left by 60 percent of the width, for example 600 pixels on a 1000-pixel
        // pager.
        pager.fakeDragBy(-pager.width * 0.6f)
        pager.endFakeDrag()
        // The next message is opened: read on the server, its body in the reader.
        ui.await { seen(next).takeIf { it } }
        ui.showsPage("Hallo $next")
    }
}

class MailEditAsNewFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun messageEditedAsNewFromTheReaderIsSentWithItsAttachment() {
        server.deliver("Vorlage", pdf = true)
        val ui = withAccount()
        ui.click("Vorlage")
        ui.shows("doc.pdf")
        ui.click(i18n.text("mail.edit_as_new"))
        ui.type(i18n.text("mail.to"), "carol@example.test")
        ui.click(i18n.text("outbox.send"))
        // The original "Vorlage" was delivered to alice, so the sent copy is told apart by carol
        // among its recipients.
        val sent = ui.await { server.mail.receivedMessages.firstOrNull { it.subject == "Vorlage" && it.allRecipients.any { to -> "carol" in to.toString() } } }
        val parts = (sent.content as MimeMultipart).let { mixed -> (0 until mixed.count).map(mixed::getBodyPart) }
        assertEquals("%PDF-1", parts.single { it.fileName == "doc.pdf" }.inputStream.readBytes().decodeToString())
    }
}
