/*
 * Runs the app from MainActivity, opened by the notes widget's action, and drives it only through
 * Compose semantics actions. The helpers search the nodes of every window, since dialogs live in
 * windows of their own. Page edits and the image paste go through the NotesAndroidBridge that the
 * editor's WebView registers, acting as the page's script would. The activity is then opened a
 * second time to check the order. Last, a repository built directly on the secure storage is read,
 * so the test sees what was saved rather than what the screen holds.
 */
package de.teltedex.caldavmail.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.work.Configuration
import androidx.work.WorkManager
import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.MainActivity
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.EncryptedCollectionStore
import de.teltedex.caldavmail.domain.NOTE_PAGE_TYPE
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesCodec
import de.teltedex.caldavmail.domain.NotesImageStore
import de.teltedex.caldavmail.domain.NotesImages
import de.teltedex.caldavmail.domain.NotesRepository
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.domain.orderedNoteChildren
import de.teltedex.caldavmail.domain.platformSecureTextStorage
import de.teltedex.caldavmail.domain.workspaceOpenAction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

/**
 * N1 from the app's start (MainActivity opened on TASKS by the notes widget's action): a notebook and two pages created, one renamed, its text
 * edited and an image pasted through the editor's bridge, the pages reordered; the app opened
 * again finds them, and so does a store opened afresh.
 */
@RunWith(RobolectricTestRunner::class)
class NotesWorkspaceTest {
    /**
     * The image pasted through the clipboard; the saved page must list exactly this source.
     */
    private val png = "data:image/png;base64," +
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="

    @Test
    fun notebookAndPagesCreatedRenamedEditedAndReorderedAreFoundAfterReopening() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // WorkManager gets a single-thread executor and is set up before the app is opened.
        WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(app)
        // Sets activity, which editorBridge and the later steps read.
        open()
        click("New notebook")
        type("Projekte")
        click("OK")
        for (title in listOf("Erste", "Zweite")) {
            click("New page")
            type(title)
            click("OK")
            // Waits until the new page's WebView has registered the NotesBridge interface,
            // returning it with its WebView.
            val bridge = settle { editorBridge() }
            if (title == "Erste") {
                // The page's text as the editor reports it, then an image pasted from the clipboard.
                val typed = currentPage("Erste").withText("Milch\nBild")
                // The page id is taken from the stored page, so the change the app receives
                // matches the page it saved.
                bridge.first.changed(typed.id, NotesCodec.encode(typed))
                (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", png))
                bridge.first.requestImage("clipboard", "11")
                // Waits until the app has sent JavaScript back to the editor containing the image
                // and "insertImage".
                settle { shadowOf(bridge.second).lastEvaluatedJavascript?.takeIf { png in it && "insertImage" in it } }
                // The second element's rich text becomes a delta with its text, then the image,
                // then a newline; the first element is kept as typed.
                val image = typed.elements[1].copy(richText = """{"ops":[{"insert":"Bild"},{"insert":{"image":"$png"}},{"insert":"\n"}]}""")
                bridge.first.changed(typed.id, NotesCodec.encode(typed.copy(elements = listOf(typed.elements[0], image))))
            }
            // Back to the section's pages; leaving the page saves it.
            settle { nodes().firstOrNull { SemanticsActions.SetProgress in it.config } }.config[SemanticsActions.SetProgress].action!!(2f)
            settle { texts().takeIf { "New page" in it } }
        }
        // The later checks expect "Erste", the page with the text and image, to be the one renamed
        // to "Einkauf".
        click("Rename")
        type("Einkauf")
        click("OK")
        // Invokes the first "Move up" custom action found, after which "Zweite" must come before
        // "Einkauf".
        settle { nodes().firstOrNull { node -> node.config.getOrNull(SemanticsActions.CustomActions).orEmpty().any { it.label == "Move up" } } }
            .config[SemanticsActions.CustomActions].first { it.label == "Move up" }.action()
        // If "Einkauf" is missing, indexOf gives -1 and the range is empty, so settle keeps
        // waiting instead of passing.
        settle { texts().takeIf { it.indexOf("Zweite") in 0 until it.indexOf("Einkauf") } }

        // A second MainActivity on TASKS; the order must come from storage, not from the first
        // activity's state.
        open()
        click("Projekte")
        click("General")
        settle { texts().takeIf { it.indexOf("Zweite") in 0 until it.indexOf("Einkauf") } }
        val storage = platformSecureTextStorage()
        // A fresh repository on the same storage and collection name "notes-v1-local" reads the
        // saved documents directly.
        val reopened = NotesRepository("local", NotesImageStore(EncryptedCollectionStore(storage, "notes-v1-local"), storage)).documents()
        val page = reopened.first { it.title == "Einkauf" }
        // The order is read from the renamed page's parent notebook section, so it checks the
        // stored order, not the screen.
        assertEquals(listOf("Zweite", "Einkauf"), orderedNoteChildren(reopened, reopened.first { it.id == page.parent }, NOTE_PAGE_TYPE).map(NoteDocument::title))
        assertEquals(listOf("Milch", "Bild"), page.elements.map { it.text })
        assertTrue(NotesImages.sources(page) == listOf(png))
    }

    /**
     * Reading it before open() has run throws.
     */
    private lateinit var activity: ComponentActivity

    /** Starts the app on TASKS, as the notes widget's open action does. */
    private fun open() {
        // The intent carries the widget's action string for TASKS, so the activity starts as it
        // would from the widget.
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(workspaceOpenAction(AppSection.TASKS))).setup().get()
    }

    /**
     * Reads the app's default repository, so the id matches the page the app just created.
     */
    private fun currentPage(title: String) = runBlocking {
        de.teltedex.caldavmail.domain.defaultNotesRepository().documents().first { it.title == title }
    }

    /**
     * Only the activity's own window is searched; the result is null until a WebView has a
     * NotesBridge interface of the bridge type.
     */
    private fun editorBridge(): Pair<NotesAndroidBridge, WebView>? = views(activity.window.decorView)
        .filterIsInstance<WebView>().firstOrNull()
        ?.let { web -> (shadowOf(web).getJavascriptInterface("NotesBridge") as? NotesAndroidBridge)?.let { it to web } }

    /** Every window's views: dialogs are windows of their own. */
    private fun roots(): List<View> {
        // Reads WindowManagerGlobal's mViews by reflection; toList copies it, so windows opened or
        // closed later do not change the list being walked.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).toList()
    }

    /**
     * Pre-order list of the view and all its descendants.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Semantics nodes of every Compose root in every window, dialogs included.
     */
    private fun nodes(): List<SemanticsNode> = roots().flatMap(::views).filterIsInstance<ViewRootForTest>()
        .flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun tree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::tree)

    /**
     * Text values of all nodes in document order, which the order checks rely on.
     */
    private fun texts(): List<String> = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) }

    /**
     * Up to 200 rounds of idling the main looper, reading and sleeping 50 ms, which is about 10
     * seconds; on timeout the error lists the visible texts.
     */
    private fun <T : Any> settle(read: () -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            Thread.sleep(50)
        }
        error("UI did not settle: " + texts())
    }

    /**
     * Matches nodes whose text equals the given one exactly, climbs to the nearest ancestor with
     * OnClick, skips matches with no such ancestor or a disabled one, and clicks the first that is
     * left.
     */
    private fun click(text: String) = settle {
        nodes().filter { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
            .map { node -> generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
            .firstOrNull { it != null && SemanticsProperties.Disabled !in it.config }
    }.config[SemanticsActions.OnClick].action!!()

    /** Types into the open dialog's name field. */
    private fun type(value: String) = settle { nodes().lastOrNull { SemanticsActions.SetText in it.config } }
        .config[SemanticsActions.SetText].action!!(AnnotatedString(value))
}
