package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.R
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.workspaceWidgetLabelKey
import de.teltedex.caldavmail.domain.workspaceWidgetProvider
import de.teltedex.caldavmail.ui.AppScreen.click
import de.teltedex.caldavmail.ui.AppScreen.texts
import de.teltedex.caldavmail.ui.AppScreen.waitFor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A4 from the app's root: a widget pinned from the settings, placed, and drawn with its label. */
@RunWith(RobolectricTestRunner::class)
class ShellWidgetTest : ShellSettingsStart() {
    @Test
    fun aWidgetIsPinnedFromTheSettingsAndShowsItsLabel() {
        openSettings()
        // A4: the calendar widget is pinned from its tab; once the launcher placed it, the tab says so
        // and the widget shows the section's name.
        click(i18n.text("settings.tab.calendar"))
        // The widget section comes last in the tab: the list scrolls down to it and to its button (the
        // app's window comes first; the time-zone dialog above it scrolls too).
        waitFor { WindowNodes.nodes().any { SemanticsProperties.VerticalScrollAxisRange in it.config } }
        val list = WindowNodes.nodes().first { SemanticsProperties.VerticalScrollAxisRange in it.config && SemanticsActions.ScrollBy in it.config }
        val scrollTo = { text: String -> waitFor { text in texts() || !list.config[SemanticsActions.ScrollBy].action!!(0f, 600f) } }
        scrollTo(i18n.text("settings.widget"))
        click(i18n.text("settings.widget"))
        scrollTo(i18n.text("widget.workspace_add"))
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
