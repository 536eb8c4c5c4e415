/*
 * Starts MainActivity and checks that the mail section's label, translated into the language the
 * language store loads, is among the texts shown in the window.
 */
package de.teltedex.caldavmail

import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.workspaceWidgetLabelKey
import de.teltedex.caldavmail.ui.MorgaI18n
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun theAppStartsOnTheMailSection() {
        val activity = startMainActivity()
        // The title is in the language the app starts with (the saved one, else the device's).
        val language = runBlocking { defaultLanguageStore().load() }
        // The label key comes from the mail section, so the test checks the section's label in the
        // loaded language rather than a fixed word.
        val mail = MorgaI18n(language).text(workspaceWidgetLabelKey(AppSection.MAIL))
        val texts = visibleTexts(activity.window.decorView)
        // The message lists the texts found, to show what came up instead.
        assertTrue("$mail not in $texts", mail in texts)
    }
}
