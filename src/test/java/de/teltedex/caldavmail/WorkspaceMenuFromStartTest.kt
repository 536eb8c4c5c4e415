package de.teltedex.caldavmail

import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A2 from the start: the header's menu button shows its word (its artwork is a placeholder) and opens the menu. */
@RunWith(RobolectricTestRunner::class)
class WorkspaceMenuFromStartTest {
    @Test
    fun theMenuButtonShowsItsWord() {
        val activity = startMainActivity()
        val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
        val word = i18n.text("menu.workspaces")
        AppScreen.waitFor { word in visibleTexts(activity.window.decorView) }
        AppScreen.click(word)
        AppScreen.waitFor { i18n.text("nav.calendar") in AppScreen.texts() }
        assertTrue(i18n.text("menu.floating_switcher") in AppScreen.texts())
    }
}
