/*
 * Receives widget broadcasts for one app section and, for the relevant actions, refreshes that
 * section's home-screen widget on widgetRefreshScope. Concrete providers pass their section to the
 * base class. The calendar section also reacts to calendarWidgetRefreshActions and to widget
 * enable and disable. workspaceWidgetProvider maps a section to its provider component for pin
 * requests.
 */
package de.teltedex.caldavmail.domain

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch

abstract class WorkspaceWidgetProvider(private val section: AppSection) : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only the calendar provider reacts to these extra actions; for any other section this is
        // always false.
        val calendarPublishAction =
            section == AppSection.CALENDAR &&
                (
                    calendarWidgetRefreshActions.contains(intent.action) ||
                        intent.action == AppWidgetManager.ACTION_APPWIDGET_ENABLED ||
                        intent.action == AppWidgetManager.ACTION_APPWIDGET_DISABLED
                    )
        val shouldRefresh = calendarPublishAction ||
            intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
            intent.action == AppWidgetManager.ACTION_APPWIDGET_DELETED ||
            intent.action == AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED ||
            intent.action == AppWidgetManager.ACTION_APPWIDGET_RESTORED

        // Any other action is ignored, so no async work starts.
        if (shouldRefresh) {
            // goAsync keeps the broadcast alive after onReceive returns; finish in the finally
            // block releases it even when the refresh throws.
            val pendingResult = goAsync()
            widgetRefreshScope.launch {
                try {
                    val applicationContext = context.applicationContext
                    // Initialization runs before every refresh, not only the first.
                    initializeSecureStorage(applicationContext)
                    refreshWorkspaceWidget(section)
                } finally {
                    pendingResult.finish()
                }
            }
        }
    }
}

/**
 * The home-screen widget provider of a section, for pinning. Sections without a provider class
 * throw; the settings pin button counts that as a refused request.
 */
fun workspaceWidgetProvider(context: Context, section: AppSection): ComponentName = when (section) {
    AppSection.MAIL -> ComponentName(context, UnreadMailWorkspaceWidgetProvider::class.java)
    AppSection.CALENDAR -> ComponentName(context, CalendarWorkspaceWidgetProvider::class.java)
    AppSection.CONTACTS -> ComponentName(context, ContactsWorkspaceWidgetProvider::class.java)
    AppSection.TASKS -> ComponentName(context, NotesWorkspaceWidgetProvider::class.java)
    else -> throw IllegalArgumentException("No home-screen widget for $section")
}
