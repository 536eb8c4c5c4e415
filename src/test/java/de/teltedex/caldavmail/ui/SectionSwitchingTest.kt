/*
 * Sets up WorkManager, the key store, the app providers and secure storage, then renders the app's
 * root in a plain activity. The first test switches from mail to calendar, notes and contacts
 * through the menu and the floating switcher. It then hides the switcher and checks that the
 * hidden state is saved and still holds after the root is rendered again. The second test calls
 * changeSection directly with a notes window whose save fails, checking that the section stays on
 * TASKS.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.startAppProviders
import androidkeystore.AndroidKeyStoreStandIn
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.ui.AppScreen.click
import de.teltedex.caldavmail.ui.AppScreen.texts
import de.teltedex.caldavmail.ui.AppScreen.waitFor
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import androidx.work.Configuration
import androidx.work.WorkManager
import java.util.concurrent.Executors
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A2: sections change from the menu and the floating switcher; hiding the switcher is kept. */
@RunWith(RobolectricTestRunner::class)
class SectionSwitchingTest {
    @Test
    fun menuAndFloatingSwitcherChangeSectionsAndTheHiddenSwitcherStaysHidden() {
        // Once per process: a second test of the class finds it initialized.
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()) }
        AndroidKeyStoreStandIn.install()
        startAppProviders()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        initializeSecureStorage(activity)
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        // Destructures the four navigation labels in the order of the keys.
        val (mail, calendar, contacts, notes) = listOf("nav.mail", "nav.calendar", "nav.contacts", "nav.notes").map(i18n::text)
        activity.setContent { CalDavMailApp(null, null, {}) }
        // Waits for the first screen, which shows mail.
        waitFor { mail in texts() }

        click(i18n.text("menu.workspaces"))
        click(calendar)
        waitFor { calendar in texts() }
        click(notes)
        waitFor { notes in texts() }
        // Leaving Tasks saves the notes first, then shows Contacts.
        click(contacts)
        // Contacts must appear and the notes label must be gone, showing that the notes section
        // was left.
        waitFor { contacts in texts() && notes !in texts() }

        click(i18n.text("menu.workspaces"))
        click(i18n.text("menu.floating_switcher"))
        // Waits until the preference store holds "false" for the switcher, so the hidden state is
        // saved before the root is rendered again.
        waitFor {
            runBlocking { defaultPreferencesStore().loadUiValue(MobileSwitcherVisibilityKey) } == "false"
        }
        // A fresh composition of the root reads the switcher setting from storage again.
        activity.setContent { CalDavMailApp(null, null, {}) }
        waitFor { mail in texts() }
        // The calendar label is not clickable on the mail screen, so the floating switcher stays
        // hidden.
        assertFalse(AppScreen.clickable(calendar) != null)
    }

    @Test
    fun aNoteThatCannotBeSavedKeepsTasksOpen() = runBlocking {
        // saveOpenEditor returns false, as an editor whose note cannot be saved would.
        val notes = NotesWindowClose().apply { saveOpenEditor = { false } }
        val section = mutableStateOf(AppSection.TASKS)
        val pendingMail = mutableStateOf<WorkspaceOpenRequest?>(WorkspaceOpenRequest(AppSection.MAIL, 1))
        coroutineScope {
            // coroutineScope waits for every child changeSection launches in this scope, so the
            // checks below see the finished switch.
            changeSection(notes, this, pendingMail, section, mutableStateOf(false), AppSection.CALENDAR)
        }
        assertEquals(AppSection.TASKS, section.value)
        // The pending mail request is cleared even though the section change is refused.
        assertNull(pendingMail.value)
    }
}
