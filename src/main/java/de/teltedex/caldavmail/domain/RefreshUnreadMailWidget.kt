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
    val provider = runCatching { workspaceWidgetProvider(context, AppSection.MAIL) }.getOrNull() ?: return
    val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(provider)
    if (ids.isEmpty()) return
    context.sendBroadcast(
        Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
    )
}

/** Whether this account's unread inbox mail counts towards the unread-mail widget. */
fun AccountDraft.countsInUnreadMailWidget(): Boolean = supportsMail() && showUnreadInboxIndicator != false
