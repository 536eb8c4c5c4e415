package de.teltedex.caldavmail.domain

import android.appwidget.AppWidgetManager
import android.content.Intent

/**
 * Asks the unread-mail home-screen widget to redraw after the accounts changed (added, removed,
 * or a setting that changes what it counts) or the inbox's cached unread state did. Nothing
 * happens before storage is set up or when no widget is placed.
 */
fun refreshUnreadMailWidget() {
    val context = secureStorageApplicationContext() ?: return
    val provider = workspaceWidgetProvider(context, AppSection.MAIL)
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

/**
 * The unread mails the unread-mail widget shows: the inbox counts of the accounts it counts, as
 * their cached inbox snapshots last had them (an account not cached yet counts none).
 */
internal suspend fun unreadInboxMailCount(): Int {
    val cache = defaultOfflineCache()
    return defaultAccountStore().list().filter { it.countsInUnreadMailWidget() }.sumOf { account ->
        cache.loadMailbox(account)?.mailboxes
            ?.firstOrNull { sameImapFolderPath(it.id, inboxFolderId(account)) }?.unreadCount ?: 0
    }
}
