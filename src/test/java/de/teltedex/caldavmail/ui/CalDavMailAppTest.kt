/*
 * Renders the app's root in a plain Robolectric activity, checks that the mail section's label is
 * on screen, then changes the open request to a calendar request and checks that the calendar
 * label appears. The request sits in Compose state, so setting it recomposes CalDavMailApp without
 * a second setContent. Each step idles the main looper so composition and effects have run before
 * the screen is read. The three texts overloads walk the window from its decor view down to the
 * Compose root and then through the unmerged semantics tree, collecting every Text value.
 */
package de.teltedex.caldavmail.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.domain.workspaceFromWidgetAction
import de.teltedex.caldavmail.domain.workspaceOpenAction
import de.teltedex.caldavmail.startAppProviders
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A1/A3: the root shows the mail section first, and a widget's open action switches its section. */
@RunWith(RobolectricTestRunner::class)
class CalDavMailAppTest {
    @Test
    fun startsOnMailAndAWidgetActionOpensCalendar() {
        AndroidKeyStoreStandIn.install()
        startAppProviders()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        initializeSecureStorage(activity)
        // Starts as null, so the first composition has no open request and shows the default
        // section.
        val request = mutableStateOf<WorkspaceOpenRequest?>(null)
        activity.setContent { CalDavMailApp(request.value, null, {}) }
        // Runs the pending composition and effects so the semantics tree holds the first screen.
        shadowOf(Looper.getMainLooper()).idle()
        // Accepts the English or the German label, since this test does not set the app's
        // language.
        assertTrue(texts(activity).any { it == "Mail" || it == "E-Mail" })

        // Builds the widget's action string for CALENDAR and parses it back into a section; the !!
        // fails the test if the parse gives null.
        val section = workspaceFromWidgetAction(workspaceOpenAction(AppSection.CALENDAR))!!
        request.value = WorkspaceOpenRequest(section = section, sequence = 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(activity).any { it == "Calendar" || it == "Kalender" })
    }

    private fun texts(activity: ComponentActivity): List<String> = texts(activity.window.decorView)

    /**
     * ViewRootForTest is matched before ViewGroup because the Compose host view is both; the other
     * order would walk its child views and miss the semantics.
     */
    private fun texts(view: View): List<String> = when (view) {
        is ViewRootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Pre-order: a node's own texts come before those of its children.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
