package de.teltedex.caldavmail.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidkeystore.AndroidKeyStoreStandIn
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A2: sections change from the menu and the floating switcher; hiding the switcher is kept. */
@RunWith(RobolectricTestRunner::class)
class SectionSwitchingTest {
    @Test
    fun menuAndFloatingSwitcherChangeSectionsAndTheHiddenSwitcherStaysHidden() {
        AndroidKeyStoreStandIn.install()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        initializeSecureStorage(activity)
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        val (mail, calendar, contacts, notes) = listOf("nav.mail", "nav.calendar", "nav.contacts", "nav.notes").map(i18n::text)
        activity.setContent { CalDavMailApp(null, null, {}) }
        waitFor(activity) { mail in texts(it) }

        click(activity, i18n.text("menu.workspaces"))
        click(activity, calendar)
        waitFor(activity) { calendar in texts(it) && mail !in texts(it) }
        click(activity, notes)
        waitFor(activity) { notes in texts(it) }
        // Leaving Tasks saves the notes first, then shows Contacts.
        click(activity, contacts)
        waitFor(activity) { contacts in texts(it) && notes !in texts(it) }

        click(activity, i18n.text("menu.workspaces"))
        click(activity, i18n.text("menu.floating_switcher"))
        waitFor(activity) {
            runBlocking { defaultPreferencesStore().loadUiValue(MobileSwitcherVisibilityKey) } == "false"
        }
        activity.setContent { CalDavMailApp(null, null, {}) }
        waitFor(activity) { mail in texts(it) }
        assertFalse(clickable(activity, calendar) != null)
    }

    @Test
    fun aNoteThatCannotBeSavedKeepsTasksOpen() = runBlocking {
        val notes = NotesWindowClose().apply { saveOpenEditor = { false } }
        val section = mutableStateOf(AppSection.TASKS)
        val pendingMail = mutableStateOf<WorkspaceOpenRequest?>(WorkspaceOpenRequest(AppSection.MAIL, 1))
        coroutineScope {
            changeSection(notes, this, pendingMail, section, mutableStateOf(false), AppSection.CALENDAR)
        }
        assertEquals(AppSection.TASKS, section.value)
        assertNull(pendingMail.value)
    }

    private fun waitFor(activity: ComponentActivity, condition: (ComponentActivity) -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition(activity)) {
            check(System.currentTimeMillis() < end) { texts(activity).toString() }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun click(activity: ComponentActivity, label: String) {
        val node = clickable(activity, label) ?: error("$label not in ${texts(activity)}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A clickable node showing [label], a menu row's text before a button's description. */
    private fun clickable(activity: ComponentActivity, label: String): SemanticsNode? {
        val nodes = roots(activity.window.decorView).flatMap { all(it.semanticsOwner.rootSemanticsNode) }
            .filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        return nodes.firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
            ?: nodes.firstOrNull { node -> label in node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
    }

    private fun texts(activity: ComponentActivity): List<String> =
        roots(activity.window.decorView).flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
}
