/*
 * Turns connection problems and new mail into Android notifications. show posts one notice under a
 * fixed id, so each new problem replaces the last one, and clear removes it. The new-mail calls
 * forward to the domain layer's grouped notifications with this context.
 */
package de.teltedex.caldavmail.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailMessageSummary
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.postNewMailNotifications
import de.teltedex.caldavmail.domain.reconcileNewMailNotificationAccounts
import de.teltedex.caldavmail.domain.updateMailWorkspaceSelected

/**
 * The Android side of MailConnectionIssueNotifier: connection problems get one replaceable notice
 * on their own channel, new mail goes through the grouped new-mail notifications of the domain
 * layer (children with mark-read, trash and reply).
 */
class AndroidMailConnectionIssueNotifier(private val context: Context) : MailConnectionIssueNotifier {
    /**
     * Looked up on each use; when it is null, show and clear do nothing.
     */
    private val manager: NotificationManager?
        get() = context.getSystemService(NotificationManager::class.java)

    override fun show(title: String, message: String) {
        val manager = manager ?: return
        // Called before each notice so the channel exists before posting; the given title also
        // serves as the channel's name.
        manager.createNotificationChannel(
            NotificationChannel(CONNECTION_CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT),
        )
        // Prefers the app's notification drawable; getIdentifier returns 0 when it is missing, and
        // then the app's own icon is used.
        val icon = context.resources.getIdentifier("ic_morga_notification", "drawable", context.packageName)
            .takeIf { it != 0 } ?: context.applicationInfo.icon
        val notification = NotificationCompat.Builder(context, CONNECTION_CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .build()
        // Any failure from notify is dropped, so show does not throw from here.
        runCatching { manager.notify(CONNECTION_NOTIFICATION_ID, notification) }
    }

    override fun showNewMail(
        account: AccountDraft,
        snapshot: MailboxSnapshot,
        messages: List<MailMessageSummary>,
        language: MorgaLanguage,
    ) = postNewMailNotifications(context, account, snapshot, messages, language)

    /**
     * Passes the set of account keys on to the domain layer, which decides which accounts keep
     * their new-mail notifications.
     */
    override fun updateNewMailNotificationAccounts(enabledAccountKeys: Set<String>?) =
        reconcileNewMailNotificationAccounts(context, enabledAccountKeys)

    override fun setMailWorkspaceSelected(selected: Boolean) = updateMailWorkspaceSelected(context, selected)

    override fun clear() {
        manager?.cancel(CONNECTION_NOTIFICATION_ID)
    }
}
