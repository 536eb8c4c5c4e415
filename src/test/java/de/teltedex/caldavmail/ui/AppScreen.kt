package de.teltedex.caldavmail.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/** What the user sees in all of the app's windows (activity, dialogs, pages): texts, and taps. */
internal object AppScreen {
    fun texts(): List<String> = roots().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Taps what shows [label]: a text before a button's description, the newest window first. */
    fun click(label: String) {
        waitFor { clickable(label) != null }
        val node = clickable(label)!!
        node.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun clickable(label: String): SemanticsNode? {
        val nodes = roots().reversed().flatMap { all(it.semanticsOwner.rootSemanticsNode) }
            // A user can't press a disabled control (the editor's Save waits for its calendars).
            .filter { it.config.getOrNull(SemanticsActions.OnClick) != null && SemanticsProperties.Disabled !in it.config }
        return nodes.firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
            ?: nodes.firstOrNull { node -> label in node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
    }

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { texts().toString() }
            // Frames come every 16 ms of the looper's clock. Robolectric's windows never draw, and
            // Compose lays out (and lazy lists compose their items) at draw, so each round lays out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            roots().forEach { it.measureAndLayoutForTest() }
            Thread.sleep(10)
        }
    }

    /**
     * Runs [call] off the main thread while the looper keeps running the app, and gives its result:
     * an app coroutine may hold a lock (the calendar queue's, a repository's) across the main thread.
     */
    fun <T> offMain(call: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { call() }
        waitFor { job.isCompleted }
        return runBlocking { job.await() }
    }

    private fun roots(): List<ViewRootForTest> {
        val field = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val windows = (field.get(WindowManagerGlobal.getInstance()) as List<View>).toList()
        return windows.flatMap(::roots)
    }

    private fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
}
