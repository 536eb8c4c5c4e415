package de.teltedex.caldavmail.domain

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.os.bundleOf
import de.teltedex.caldavmail.ui.MorgaI18n
import java.util.UUID

/**
 * Adds mark-read, trash and reply to a new-mail child notification. One token ties the actions to
 * this notification: the receiver and the reply screen dismiss it by that token once their work
 * is queued, so a newer notification for the same message is never touched. Without a complete
 * target there is nothing to act on and the builder stays as it is.
 */
internal fun NotificationCompat.Builder.addMailActions(
    context: Context,
    target: NewMailNotificationTarget?,
    language: MorgaLanguage,
): NotificationCompat.Builder {
    if (target == null) return this
    val token = UUID.randomUUID().toString()
    val i18n = MorgaI18n(language)
    val targetExtras = bundleOf(
        "account" to target.accountKey,
        "mailbox" to target.mailboxId,
        "uid" to target.uid,
        "validity" to target.uidValidity,
        "morga.mail.notification_token" to token,
    )
    addExtras(bundleOf("morga.mail.notification_token" to token))
    NotificationMailAction.entries.forEach { action ->
        val intent = Intent(context, MailNotificationActionReceiver::class.java)
            .setAction(action.name)
            .setData(Uri.parse("morga://mail-notification/${action.name}/$token"))
            .putExtras(targetExtras)
        addAction(
            action.icon,
            i18n.text(action.labelKey),
            PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE),
        )
    }
    val reply = Intent(context, MailNotificationReplyActivity::class.java)
        .setAction("morga.mail.reply")
        .setData(Uri.parse("morga://mail-notification/reply/$token"))
        .putExtras(targetExtras)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    addAction(
        android.R.drawable.ic_menu_send,
        i18n.text("mail.reply"),
        PendingIntent.getActivity(context, 0, reply, PendingIntent.FLAG_IMMUTABLE),
    )
    return this
}
