package de.teltedex.caldavmail.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf

/** Drives Compose through the semantics of every window, dialogs included (each is a window of its own). */
internal object WindowNodes {
    private fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).toList()
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun tree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::tree)

    fun nodes(): List<SemanticsNode> = roots().flatMap(::views).filterIsInstance<ViewRootForTest>()
        .flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }

    fun texts(): List<String> = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) }

    /** Runs the main looper a bounded number of tasks per round (progress bars animate forever). */
    fun <T : Any> settle(read: () -> T?): T {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(1200) {
            repeat(500) { if (!looper.isIdle) looper.runOneTask() }
            // Robolectric's windows never draw, and lazy lists compose their rows at layout.
            roots().flatMap(::views).filterIsInstance<ViewRootForTest>().forEach { it.measureAndLayoutForTest() }
            read()?.let { return it }
            Thread.sleep(50)
        }
        error("UI did not settle: " + texts())
    }

    /** Clicks the enabled clickable around the last node showing [text]: the top window's comes last. */
    fun click(text: String) = settle {
        nodes().filter { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text == it.text } }
            .map { node -> generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
            .lastOrNull { it != null && SemanticsProperties.Disabled !in it.config }
    }.config[SemanticsActions.OnClick].action!!()

    /** Clicks the enabled clickable described as [description] (an icon or its button), the top window's last. */
    fun clickDescribed(description: String) = settle {
        nodes().filter { node -> description in node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            .map { node -> generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
            .lastOrNull { it != null && SemanticsProperties.Disabled !in it.config }
    }.config[SemanticsActions.OnClick].action!!()

    /** Types into the last text field whose label is [label]. */
    fun type(label: String, value: String) = settle {
        nodes().lastOrNull { node -> SemanticsActions.SetText in node.config && tree(node).any { child -> label in child.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) } }
    }.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
}
