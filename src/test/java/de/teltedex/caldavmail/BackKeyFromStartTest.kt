package de.teltedex.caldavmail

import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A2 from the start: the back key closes the open settings page back to mail before it leaves the app. */
@RunWith(RobolectricTestRunner::class)
class BackKeyFromStartTest {
    @Test
    fun theBackKeyClosesAnOpenPageBeforeItLeavesTheApp() {
        val activity = startMainActivity()
        val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
        AppScreen.click(i18n.text("menu.workspaces"))
        AppScreen.click(i18n.text("menu.settings"))
        AppScreen.waitFor { i18n.text("settings.tab.morga") in AppScreen.texts() }

        activity.onBackPressedDispatcher.onBackPressed()
        AppScreen.waitFor { i18n.text("settings.tab.morga") !in AppScreen.texts() && i18n.text("nav.mail") in AppScreen.texts() }
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
