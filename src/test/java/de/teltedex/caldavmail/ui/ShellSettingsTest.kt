package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.startAppProviders
import android.appwidget.AppWidgetManager
import android.content.Intent
import androidkeystore.AndroidKeyStoreStandIn
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.domain.isConfirmed
import de.teltedex.caldavmail.domain.userPlanningTimeZoneId
import de.teltedex.caldavmail.domain.workspaceWidgetProvider
import de.teltedex.caldavmail.ui.AppScreen.click
import de.teltedex.caldavmail.ui.AppScreen.texts
import de.teltedex.caldavmail.ui.AppScreen.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import androidx.work.Configuration
import androidx.work.WorkManager
import java.util.concurrent.Executors
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's root in an activity of its own, opened on the settings (the shell tests of A4, A7, A10). */
abstract class ShellSettingsStart {
    protected val app get() = RuntimeEnvironment.getApplication()
    protected lateinit var i18n: MorgaI18n

    @Before
    fun start() {
        // Once per process: a second test of the class finds it initialized.
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()) }
        AndroidKeyStoreStandIn.install()
        startAppProviders()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        initializeSecureStorage(activity)
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        activity.setContent { CalDavMailApp(null, null, {}) }
    }

    protected fun openSettings() {
        waitFor { i18n.text("nav.mail") in texts() }
        click(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        waitFor { i18n.text("settings.tab.morga") in texts() }
    }
}

/**
 * A7 from the app's root: time-zone onboarding and language, in a class (and so a JVM) of its own:
 * the app another test of the class started goes on running beside it.
 */
@RunWith(RobolectricTestRunner::class)
class ShellTimeZoneLanguageTest : ShellSettingsStart() {
    @Test
    fun timeZoneIsConfirmedAtFirstStartAndTheLanguageSwitchesTheApp() {
        // A7: the first start asks for the time zone; the confirmed one becomes the planning zone.
        waitFor { i18n.text("settings.user_time_zone_dialog_title") in texts() }
        click(i18n.text("settings.user_time_zone_confirm"))
        waitFor { userPlanningTimeZoneId.value.isNotEmpty() }
        assertTrue(runBlocking { defaultPreferencesStore().load() }.userTimeZone.isConfirmed())

        openSettings()
        click(i18n.text("settings.tab.accounts"))
        val other = MorgaLanguage.entries.first { it != i18n.language }
        click("${i18n.text("language.label")}: ${i18n.text("language.${i18n.language.code}")}")
        click(i18n.text("language.${other.code}"))
        val translated = MorgaI18n(other)
        waitFor { translated.text("menu.settings") in texts() && translated.text("settings.tab.morga") in texts() }
        assertEquals(other, runBlocking { defaultLanguageStore().load() })
    }
}

/** A10 from the app's root: the settings tabs. */
@RunWith(RobolectricTestRunner::class)
class ShellSettingsTest : ShellSettingsStart() {
    @Test
    fun everyTabShowsItsPages() {
        openSettings()
        // A10: each tab a free account may open, with a page of its own.
        mapOf(
            "email" to "contacts.collect_sent",
            "contacts" to "contacts.local_source_assignments",
            "notes" to "settings.widget",
            "accounts" to "settings.user_time_zone",
        ).forEach { (tab, page) ->
            click(i18n.text("settings.tab.$tab"))
            waitFor { i18n.text(page) in texts() }
        }
        assertTrue(i18n.text("settings.tab.admin") !in texts())
    }
}
