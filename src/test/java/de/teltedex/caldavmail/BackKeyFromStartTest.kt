package de.teltedex.caldavmail

import de.teltedex.caldavmail.domain.MailTestServer
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import androidkeystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode

/**
 * A2 from the start: the back key closes an open page (a message in the reader, the settings)
 * before it leaves the app.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class BackKeyFromStartTest {
    @Test
    fun theBackKeyClosesAnOpenPageBeforeItLeavesTheApp() {
        MailTestServer().use { server ->
            server.deliver("Frage")
            AndroidKeyStoreStandIn.install()
            initializeSecureStorage(RuntimeEnvironment.getApplication())
            runBlocking { defaultAccountStore().save(server.account()) }
            val activity = startMainActivity()
            // Texts are looked up in the stored language, so the checks match whatever language
            // the app shows.
            val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
            val back = { activity.onBackPressedDispatcher.onBackPressed() }

            // The reader's own Reply button tells it apart from the list.
            val reply = i18n.text("mail.reply")
            AppScreen.click("Frage")
            AppScreen.waitFor { reply in AppScreen.texts() }
            back()
            // The list counts as back once Reply is gone and the subject still shows.
            AppScreen.waitFor { reply !in AppScreen.texts() && "Frage" in AppScreen.texts() }

            AppScreen.click(i18n.text("menu.workspaces"))
            AppScreen.click(i18n.text("menu.settings"))
            AppScreen.waitFor { i18n.text("settings.tab.morga") in AppScreen.texts() }
            back()
            AppScreen.waitFor { i18n.text("settings.tab.morga") !in AppScreen.texts() && "Frage" in AppScreen.texts() }
            // Both presses so far only closed pages, so the activity keeps running.
            assertFalse(activity.isFinishing)

            back()
            // With nothing open, this press leaves the app.
            assertTrue(activity.isFinishing)
        }
    }
}
