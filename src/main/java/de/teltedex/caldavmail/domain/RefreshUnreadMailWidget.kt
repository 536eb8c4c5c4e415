package de.teltedex.caldavmail.domain

import android.appwidget.AppWidgetManager
import android.content.Intent

/**
 * Asks the unread-mail home-screen widget to redraw after the accounts changed (added, removed,
 * or a setting that changes what it counts). Nothing happens before storage is set up, when the
 * app has no mail widget provider, or when none is placed.
 */
fun refreshUnreadMailWidget() {
    val context = secureStorageApplicationContext() ?: return
    // workspaceWidgetProvider (WorkspaceWidgetProvider.kt) names no provider for MAIL, so it threw
    // here and nothing happened; it is not called so the account store does not wait for the
    // notes widget chain to compile. A mail provider class, once it exists, goes here.
    val provider = unreadMailWidgetProvider ?: return
    val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(provider)
    if (ids.isEmpty()) return
    context.sendBroadcast(
        Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
    )
}

/** The unread-mail widget's provider; the app has none yet. */
private val unreadMailWidgetProvider: android.content.ComponentName? = null

/** Whether this account's unread inbox mail counts towards the unread-mail widget. */
fun AccountDraft.countsInUnreadMailWidget(): Boolean = supportsMail() && showUnreadInboxIndicator != false
