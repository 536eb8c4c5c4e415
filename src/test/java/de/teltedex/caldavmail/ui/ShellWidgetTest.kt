package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.R
import de.teltedex.caldavmail.startAppProviders
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import androidkeystore.AndroidKeyStoreStandIn
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.domain.workspaceWidgetLabelKey
import de.teltedex.caldavmail.domain.workspaceWidgetProvider
import de.teltedex.caldavmail.ui.AppScreen.click
import de.teltedex.caldavmail.ui.AppScreen.texts
import de.teltedex.caldavmail.ui.AppScreen.waitFor
import kotlinx.coroutines.runBlocking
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

/** A4 from the app's root: a widget pinned from the settings, placed, and drawn with its label. */
@RunWith(RobolectricTestRunner::class)
class ShellWidgetTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var i18n: MorgaI18n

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

    private fun openSettings() {
        waitFor { i18n.text("nav.mail") in texts() }
        click(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        waitFor { i18n.text("settings.tab.morga") in texts() }
    }

    @Test
    fun aWidgetIsPinnedFromTheSettingsAndShowsItsLabel() {
        openSettings()
        // A4: the calendar widget is pinned from its tab; once the launcher placed it, the tab says so
        // and the widget shows the section's name.
        click(i18n.text("settings.tab.calendar"))
        click(i18n.text("settings.widget"))
        click(i18n.text("widget.workspace_add"))
        val provider = workspaceWidgetProvider(app, AppSection.CALENDAR)
        val widgetManager = shadowOf(AppWidgetManager.getInstance(app))
        widgetManager.bindAppWidgetId(7, provider)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider))
        waitFor { i18n.text("widget.workspace_added") in texts() }
        val label = i18n.text(workspaceWidgetLabelKey(AppSection.CALENDAR))
        waitFor { widgetManager.getViewFor(7)?.findViewById<TextView>(R.id.workspace_widget_title)?.text?.toString() == label }
    }
}
