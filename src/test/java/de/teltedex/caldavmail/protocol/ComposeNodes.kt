package de.teltedex.caldavmail.protocol

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Reads and drives a Compose screen through its semantics (compose ui-test is not on the class path). */
class ComposeNodes(private val activity: ComponentActivity) {
    private fun find(view: View): View? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)

    /** The activity's nodes and those of the dialogs it shows (each in a window of its own). */
    fun all(): List<SemanticsNode> = (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
        .mapNotNull { find(it.rootView) as ViewRootForTest? }
        .flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }

    fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /**
     * Lets the UI and its coroutines run until [done] holds. The main looper runs a bounded number
     * of tasks per round: a progress indicator's endless animation would keep idle() from returning.
     */
    fun settle(done: (List<SemanticsNode>) -> Boolean): List<SemanticsNode> {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(300) {
            repeat(500) { if (!looper.isIdle) looper.runOneTask() }
            // Robolectric draws no frames, and Compose lays new content out while drawing: lay it
            // out here, or a list that appeared later composes no rows.
            (find(activity.window.decorView.rootView) as ViewRootForTest).measureAndLayoutForTest()
            val all = all()
            if (done(all)) return all
            Thread.sleep(50)
        }
        error("UI did not settle: " + all().flatMap(::texts))
    }

    /**
     * Waits until a WebView of the activity (the mail reader's message pages) has loaded a
     * document holding [text]: a message's body is shown there, outside the Compose semantics.
     */
    fun showsPage(text: String) = settle { _ -> webViews().any { text in shadowOf(it).lastLoadDataWithBaseURL?.data.orEmpty() } }

    /** The activity's WebViews. */
    fun webViews(): List<android.webkit.WebView> = webViews(activity.window.decorView)

    private fun webViews(view: View): List<android.webkit.WebView> = when (view) {
        is android.webkit.WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun shows(text: String) = settle { all -> all.any { node -> texts(node).any { text in it } } }

    /** Clicks the enabled clickable node around [text], waiting while it is disabled (busy). */
    fun click(text: String) {
        fun button(all: List<SemanticsNode>) = all.filter { text in texts(it) }
            .mapNotNull { node -> generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
            .firstOrNull { SemanticsProperties.Disabled !in it.config }
        button(settle { button(it) != null })!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    fun type(label: String, value: String) {
        val field = settle { all -> all.any { label in texts(it) } }
            .first { SemanticsActions.SetText in it.config && nodes(it).any { child -> label in texts(child) } }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    }
}
