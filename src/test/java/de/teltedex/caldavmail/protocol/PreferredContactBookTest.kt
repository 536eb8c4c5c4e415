/*
 * Opens the preferred-book setting in German with a local book named "Familie" and picks that book
 * by tapping its texts. It waits until the screen no longer says that no book is chosen. Then it
 * loads the saved value from the preference store and checks that it names the local book by its
 * id.
 */
package de.teltedex.caldavmail.protocol

import androidkeystore.AndroidKeyStoreStandIn
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.PreferredContactBookKey
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.domain.matchesContactBookPreference
import de.teltedex.caldavmail.ui.LocalMorgaI18n
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.PreferredContactBookSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** K9: the book chosen in the preferred-book setting is the one mail addresses are collected into. */
@RunWith(RobolectricTestRunner::class)
class PreferredContactBookTest {
    @Test
    fun choosesTheBookNewAddressesGoTo() {
        // The key store is installed before secure storage is initialized, and both happen before
        // the repository and the preference store are used below.
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        // The book is created before the settings are shown, so it is among the books offered.
        val book = runBlocking { defaultAddressBookRepository().createMorgaBook("Familie") }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // The German language is provided explicitly, so the German labels tapped below are
            // the ones on screen.
            CompositionLocalProvider(LocalMorgaI18n provides MorgaI18n(MorgaLanguage.GERMAN)) { PreferredContactBookSettings() }
        }
        val ui = ComposeNodes(activity)
        ui.click("Bevorzugtes Adressbuch")
        ui.click("Familie")
        // The save is checked only after the screen no longer shows "Kein bevorzugtes Adressbuch".
        ui.settle { all -> all.none { "Kein bevorzugtes Adressbuch" in ui.texts(it) } }
        val saved = runBlocking { defaultPreferencesStore().loadUiValue(PreferredContactBookKey) }
        // The saved preference must name the "local" source and the id of the created book.
        assertTrue(matchesContactBookPreference(saved, "local", book.id))
    }
}
