/*
 * Posts, expands, filters and dismisses Android new-mail notifications, all under one notification
 * id and told apart by tag. postNewMailNotifications turns fresh messages into per-message child
 * notifications up to a cap, and keeps any overflow as message bundles inside one summary
 * notification per account. Tapping that summary sends an expand broadcast, and
 * expandNewMailNotification turns the stored bundles into children. The enabled-account set, the
 * workspace flag and the expanded-token map are only touched under NewMailNotificationLock. Marked
 * notifications are dismissed once the mail workspace is readable on an interactive, unlocked
 * screen.
 */
package de.teltedex.caldavmail.domain

import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.os.bundleOf

import de.teltedex.caldavmail.ui.MorgaI18n

import java.util.UUID

private const val CHANNEL = "morga-new-mail"
/**
 * Every notification posted here uses this one id, and the tag tells a child, a summary and a
 * failure notice apart, so each cancel and lookup pairs the tag with ID.
 */
private const val ID = 5100
/**
 * Cap on live notifications; the post path plans children against one less so the summary keeps a
 * slot.
 */
private const val MAX_ACTIVE_NOTIFICATIONS = 50
/**
 * Boolean extra that mailNotificationBuilder sets on every notification it builds, so reconcile
 * and dismissal can find them among the active notifications.
 */
private const val MARKER = "morga.mail.new_mail"
private const val ACCOUNT_LABEL = "morga.mail.account_label"
/**
 * Summary extra holding the message bundles that are not yet shown as children.
 */
private const val MESSAGES = "morga.mail.messages"

/**
 * Child extra holding the message's own tag; it is kept even when the child is posted under
 * another notification tag, so already-shown checks still match.
 */
private const val MESSAGE_TAG = "morga.mail.message_tag"
internal const val MESSAGE_TARGET = "morga.mail.message_target"
private const val EXPAND = "morga.mail.expand"
internal const val OPEN_ACCOUNT = "morga.mail.open_account"
internal const val OPEN_MAIL_TOKEN = "morga.mail.open_token"
private const val SUMMARY_ACCOUNT = "morga.mail.summary_account"
private const val LANGUAGE = "morga.mail.language"

private object NewMailNotificationLock

/**
 * null means no filter has been reconciled yet, so every account may post; a set limits posting
 * and expansion to those account keys.
 */
private var enabledMailNotificationAccounts: Set<String>? = null

private var mailWorkspaceSelected = false

/**
 * Token paired with the target to open; takeMailTargetFromNotificationIntent hands it out once,
 * and only to an intent that carries the same token.
 */
internal var pendingMailLaunch: Pair<String, NewMailNotificationTarget>? = null

/**
 * Maps a summary tag to the token of the last expand broadcast that finished for it, so a repeated
 * tap on the same summary version does nothing.
 */
private val expandedSummaryTokens = mutableMapOf<String, String>()

/**
 * Returns the account only for intents with the mail workspace action; a blank extra counts as
 * none.
 */
fun mailAccountFromNotificationIntent(intent: Intent): String? =
    intent.getStringExtra(OPEN_ACCOUNT)?.takeIf {
        intent.action == workspaceOpenAction(AppSection.MAIL) && it.isNotBlank()
    }

/**
 * Each early check returns null without consuming anything; only a matching token clears
 * pendingMailLaunch, so a second call with the same intent gets null.
 */
fun takeMailTargetFromNotificationIntent(intent: Intent): NewMailNotificationTarget? {
    if (intent.action != workspaceOpenAction(AppSection.MAIL)) return null
    val pending = pendingMailLaunch ?: return null
    if (intent.getStringExtra(OPEN_MAIL_TOKEN) != pending.first) return null
    pendingMailLaunch = null
    return pending.second
}

fun postNewMailNotifications(
    context: Context,
    account: AccountDraft,
    snapshot: MailboxSnapshot,
    messages: List<MailMessageSummary>,
    language: MorgaLanguage
) {
    synchronized(NewMailNotificationLock) {
        // The user is already reading mail, so nothing is posted.
        if (mailWorkspaceIsReadable(context)) return
        // Comparing with false lets a null filter through.
        if (enabledMailNotificationAccounts?.contains(account.accountKey()) == false) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only when there are new messages, and only on releases that have
        // channels.
        if (messages.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "Neue E-Mails", NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = "Benachrichtigungen über neu eingegangene E-Mails" }
            )
        }

        val accountKey = account.accountKey()
        val notificationFamily = notificationKey(accountKey)
        val stableSummaryTag = "mail-summary-$notificationFamily"
        val activeNotifications = manager.activeNotifications
        // Cancels each child whose stored target isStaleForInbox reports as stale for this account
        // and snapshot, before deciding what to reuse.
        activeNotifications.forEach { active ->
            val extras = active.notification.extras
            val target = extras.getBundle(MESSAGE_TARGET)?.mailTarget()
            if (active.id == ID && target != null && target.isStaleForInbox(account, snapshot)) {
                manager.cancel(active.tag, ID)
            }
        }
        // A summary is recognized by carrying pending bundles and either having this account's
        // stable tag or naming the account in SUMMARY_ACCOUNT.
        val existingSummary = activeNotifications.firstOrNull { active ->
            val extras = active.notification.extras
            active.id == ID && extras.pendingMail().isNotEmpty() &&
                (
                    active.tag == stableSummaryTag ||
                        extras.getString(SUMMARY_ACCOUNT) == accountKey
                )
        }
        // If the stable tag is held by a notification that is not a summary with pending mail,
        // such as a child that expansion posted under the summary's tag, a random suffix keeps the
        // new summary from overwriting it.
        val summaryTag = existingSummary?.tag ?: if (
            activeNotifications.any { it.tag == stableSummaryTag && it.id == ID }
        ) {
            "$stableSummaryTag-${UUID.randomUUID()}"
        } else {
            stableSummaryTag
        }
        val summaryExtras = existingSummary?.notification?.extras
        val previousMessages = summaryExtras.pendingMail()
        // Stored bundles whose target is now stale are dropped; bundles without a full target are
        // kept.
        val oldMessages = previousMessages
            .filterNot { message -> message.mailTarget()?.isStaleForInbox(account, snapshot) == true }
        // Each live notification counts by its MESSAGE_TAG when set, else by its tag, so a child
        // shown under a summary's tag still matches.
        val activeChildTags = activeNotifications
            .mapTo(mutableSetOf()) { active ->
                active.notification.extras.getString(MESSAGE_TAG) ?: active.tag
            }
        // Child tags are name-based UUIDs of the account family, mailbox, UID validity and message
        // id, so the same message gets the same tag on every run. Target fields are added only
        // when newMailNotificationTarget returns one.
        val newMessages = messages.map { message ->
            val target = newMailNotificationTarget(account, snapshot, message)
            bundleOf(
                "tag" to "mail-message-${
                    notificationKey(
                        notificationFamily,
                        message.mailboxId,
                        snapshot.uidValidity.toString(),
                        message.id
                    )
                }",
                "sender" to message.senderName.take(200),
                "subject" to message.subject.take(400),
                "received" to message.receivedAtEpochMillis,
                "account" to accountKey,
                *listOfNotNull(
                    target?.let {
                        listOf(
                            "mailbox" to it.mailboxId,
                            "uid" to it.uid,
                            "validity" to it.uidValidity
                        )
                    }
                ).flatten().toTypedArray()
            )
        }.filterNot { message -> activeChildTags.contains(message.getString("tag")) }

        // Checks previousMessages, not oldMessages: if an old summary held only stale entries,
        // flow continues so the empty pending list below cancels it.
        if (newMessages.isEmpty() && previousMessages.isEmpty()) return

        // Old bundles come first, so on a tag clash distinctBy keeps the stored one, and that
        // message then does not count as new for the silent flag.
        val pending = (oldMessages + newMessages)
            .distinctBy { data ->
                data.getString("tag")
            }
            .filterNot { data ->
                activeChildTags.contains(data.getString("tag"))
            }
        if (pending.isEmpty()) {
            if (summaryExtras != null) manager.cancel(summaryTag, ID)
            return
        }
        // One slot below the cap is left for the summary that may still be needed.
        val childPlan = planMailNotificationExpansion(
            pendingTags = pending.mapNotNull { it.getString("tag") },
            activeTags = activeNotifications.map { it.tag },
            limit = MAX_ACTIVE_NOTIFICATIONS - 1
        )
        // A bundle stays unposted when it is outside the plan or postMailChild fails. Children
        // alert only if this call brought new messages, so re-posting stored bundles alone stays
        // silent.
        val unpostedChildren = pending.filterNot { data ->
            data.getString("tag") in childPlan.childTags &&
                postMailChild(
                    context,
                    manager,
                    data,
                    account.emailAddress,
                    language,
                    newMessages.isEmpty()
                )
        }

        // Every message is now shown as a child, so an existing summary is removed.
        if (unpostedChildren.isEmpty()) {
            if (summaryExtras != null) manager.cancel(summaryTag, ID)
            return
        }

        // The summary alerts only if at least one unposted bundle came from this call; contains
        // matches the same Bundle objects held in newMessages.
        postMailSummary(
            context = context,
            manager = manager,
            summaryTag = summaryTag,
            pending = unpostedChildren,
            accountKey = accountKey,
            accountLabel = account.emailAddress,
            language = language,
            silent = unpostedChildren.none(newMessages::contains)
        )
    }
}

fun reconcileNewMailNotificationAccounts(
    context: Context,
    enabledAccountKeys: Set<String>?
) {
    synchronized(NewMailNotificationLock) {
        // Stores a copy, so later changes to the caller's set do not alter the filter; null
        // removes filtering and skips the cleanup.
        enabledMailNotificationAccounts = enabledAccountKeys?.toSet()
        if (enabledAccountKeys == null) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.activeNotifications.forEach { active ->
            val extras = active.notification.extras
            // Only marked notifications on the shared id are considered.
            if (active.id != ID || !extras.getBoolean(MARKER)) return@forEach
            val accountKey = extras.newMailAccount()
            // Notifications whose account cannot be resolved are left alone.
            if (!accountKey.isNullOrBlank() && accountKey !in enabledAccountKeys) {
                manager.cancel(active.tag, ID)
            }
        }
    }
}

/**
 * Returns whether notify succeeded. Each call gets a fresh token by default, so an expand
 * broadcast from an earlier version of the summary stops matching once it is replaced.
 */
private fun postMailSummary(
    context: Context,
    manager: NotificationManager,
    summaryTag: String,
    pending: List<Bundle>,
    accountKey: String,
    accountLabel: String,
    language: MorgaLanguage,
    silent: Boolean,
    notificationToken: String = UUID.randomUUID().toString()
): Boolean {
    val expandIntent = Intent(context, MailNotificationActionReceiver::class.java).apply {
        action = EXPAND
        // The token in the data URI keeps each PendingIntent distinct; with the shared request
        // code 0 and otherwise equal intents, the system would reuse the older one with its old
        // extras.
        data = Uri.parse("morga://mail-notification/$notificationToken")
        putExtra("morga.mail.notification_token", notificationToken)
        putExtra("tag", summaryTag)
    }
    val i18n = MorgaI18n(language)
    val titleKey = "notification.new_mail_multiple"
    // One pending message shows its sender and subject; more show a count and the account label,
    // for example count 3 for three bundles.
    val messageKey = if (pending.size == 1) {
        "notification.new_mail_single"
    } else {
        titleKey
    }
    val text = i18n.text(
        messageKey,
        if (pending.size == 1) {
            mapOf(
                "sender" to pending.single().getString("sender").orEmpty(),
                "subject" to pending.single().getString("subject").orEmpty()
            )
        } else {
            mapOf("count" to pending.size, "account" to accountLabel)
        }
    )
    // These extras carry everything expansion needs to rebuild children later without the caller's
    // arguments.
    val extras = bundleOf(
        "morga.mail.notification_token" to notificationToken,
        LANGUAGE to language.code,
        ACCOUNT_LABEL to accountLabel,
        SUMMARY_ACCOUNT to accountKey
    ).apply { putParcelableArrayList(MESSAGES, ArrayList(pending)) }
    val groupSummary = mailNotificationBuilder(
        context = context,
        title = i18n.text("notification.new_mail_title", mapOf("count" to pending.size, "account" to accountLabel)),
        message = text,
        publicTitle = i18n.text("notification.new_mail_title_single")
    ).setNumber(pending.size)
        .setSilent(silent)
        .setContentIntent(
            PendingIntent.getBroadcast(context, 0, expandIntent, PendingIntent.FLAG_IMMUTABLE)
        )
        .addExtras(extras)
        .build()
    return runCatching { manager.notify(summaryTag, ID, groupSummary) }.isSuccess
}

/**
 * Returns false only for intents that are not expand broadcasts; every other outcome, including
 * ignored ones, reports the intent as handled.
 */
fun expandNewMailNotification(context: Context, intent: Intent): Boolean {
    if (intent.action != EXPAND) return false
    val tag = intent.getStringExtra("tag") ?: return true
    val token = intent.getStringExtra("morga.mail.notification_token") ?: return true
    val manager = context.getSystemService(NotificationManager::class.java) ?: return true
    return synchronized(NewMailNotificationLock) {
        if (expandedSummaryTokens[tag] == token) return true
        val liveNotifications = manager.activeNotifications
        // The token must match the live summary, so a tap on a summary that has since been
        // reposted is ignored.
        val active = liveNotifications.firstOrNull { notification ->
            notification.tag == tag && notification.id == ID &&
                notification.notification?.extras
                    ?.getString("morga.mail.notification_token") == token
        } ?: return true
        val extras = active.notification?.extras ?: return true
        val accountKey = extras.newMailAccount()
        if (
            accountKey != null &&
            enabledMailNotificationAccounts?.contains(accountKey) == false
        ) return true
        val language = MorgaLanguage.fromCode(extras.getString(LANGUAGE))
        val accountLabel = extras.getString(ACCOUNT_LABEL).orEmpty()
        val activeNotificationTags = liveNotifications.map { notification ->
            notification.notification.extras.getString(MESSAGE_TAG) ?: notification.tag
        }
        // Bundles already showing as children are skipped.
        val pending = extras.pendingMail().filterNot { message ->
            message.getString("tag") in activeNotificationTags
        }
        // The full cap is used here because the summary itself may give up its slot.
        val plan = planMailNotificationExpansion(
            pendingTags = pending.mapNotNull { it.getString("tag") },
            activeTags = activeNotificationTags,
            limit = MAX_ACTIVE_NOTIFICATIONS
        )
        // No free slots: the summary is left as it is and no token is recorded, so a later tap can
        // retry.
        if (pending.isNotEmpty() && plan.childTags.isEmpty()) return true
        // When the plan releases the summary's slot, the last planned child is held back so it can
        // be posted under the summary's own tag, replacing it.
        val replacementTag = plan.childTags.lastOrNull()
            .takeIf { plan.releasesSummarySlot }
        // remaining keeps the held-back bundle, bundles outside the plan and any bundle whose post
        // failed.
        val remaining = pending.filterNot { data ->
            val childTag = data.getString("tag") ?: return@filterNot false
            childTag != replacementTag &&
                childTag in plan.childTags &&
                postMailChild(context, manager, data, accountLabel, language, silent = true)
        }
        // The replacement happens only when it is the sole bundle left; otherwise the summary has
        // to stay to carry the rest.
        val replacement = remaining.singleOrNull()?.takeIf {
            replacementTag != null && it.getString("tag") == replacementTag
        }
        // Three outcomes: the summary slot becomes the last child, the summary is cancelled
        // because everything is shown, or a new summary with a new token holds the rest. The token
        // is recorded only when one of them succeeds.
        if (replacement != null &&
            postMailChild(
                context,
                manager,
                replacement,
                accountLabel,
                language,
                silent = true,
                notificationTag = tag
            )
        ) {
            expandedSummaryTokens[tag] = token
        } else if (remaining.isEmpty()) {
            manager.cancel(tag, ID)
            expandedSummaryTokens[tag] = token
        } else if (remaining.size < pending.size) {
            // A summary without SUMMARY_ACCOUNT takes the account from its first remaining bundle,
            // or an empty key.
            val remainingSummaryAccount = extras.getString(SUMMARY_ACCOUNT)
                ?: remaining.first().getString("account").orEmpty()
            if (
                postMailSummary(
                    context = context,
                    manager = manager,
                    summaryTag = tag,
                    pending = remaining,
                    accountKey = remainingSummaryAccount,
                    accountLabel = accountLabel,
                    language = language,
                    silent = true
                )
            ) expandedSummaryTokens[tag] = token
        }
        true
    }
}

/**
 * Returns false when the bundle has no tag, when it has no target and there is no launch intent,
 * or when notify fails. notificationTag overrides the posting tag while MESSAGE_TAG still records
 * the child tag.
 */
private fun postMailChild(
    context: Context,
    manager: NotificationManager,
    data: Bundle,
    accountLabel: String,
    language: MorgaLanguage,
    silent: Boolean,
    notificationTag: String? = null
): Boolean {
    val childTag = data.getString("tag") ?: return false
    val target = data.mailTarget()
    // With a full target, the open activity receives it; otherwise the app's launch intent is used
    // to open the account.
    val openIntent = if (target != null) {
        Intent(context, MailNotificationOpenActivity::class.java)
            .putExtra(MESSAGE_TARGET, bundleOf(
                "account" to target.accountKey,
                "mailbox" to target.mailboxId,
                "uid" to target.uid,
                "validity" to target.uidValidity
            ))
    } else {
        context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.putExtra(OPEN_ACCOUNT, data.getString("account"))
            ?.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            ) ?: return false
    }
    // mailAccountFromNotificationIntent and takeMailTargetFromNotificationIntent both check for
    // this action.
    openIntent.action = workspaceOpenAction(AppSection.MAIL)
    // Unique data per child keeps the PendingIntents distinct despite the shared request code 0.
    openIntent.data = Uri.parse("morga://mail-notification/open/$childTag")
    val i18n = MorgaI18n(language)
    val title = i18n.text("notification.new_mail_title_single")
    val text = i18n.text(
        "notification.new_mail_single",
        mapOf(
            "sender" to data.getString("sender").orEmpty(),
            "subject" to data.getString("subject").orEmpty()
        )
    )
    val builder = mailNotificationBuilder(context, title, text)
        .setSubText(accountLabel)
        .setWhen(data.getLong("received"))
        .setContentIntent(
            PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_IMMUTABLE)
        )
        .setAutoCancel(true)
    if (silent) builder.setSilent(true)
    // MESSAGE_TARGET holds the whole message bundle, which mailTarget and newMailAccount read back
    // later.
    val childBuilder = builder.addExtras(
        bundleOf(MESSAGE_TAG to childTag, MESSAGE_TARGET to data)
    )
    return runCatching {
        manager.notify(
            notificationTag ?: childTag,
            ID,
            childBuilder.addMailActions(context, target, language).build()
        )
    }.isSuccess
}

internal fun mailNotificationBuilder(
    context: Context,
    title: String,
    message: String,
    publicTitle: String = title
): NotificationCompat.Builder {
    // getIdentifier returns 0 when there is no such drawable, and the app icon is used instead.
    val resourceIcon = context.resources.getIdentifier("ic_morga_notification", "drawable", context.packageName)
    val icon = if (resourceIcon != 0) resourceIcon else context.applicationInfo.icon
    return NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(icon)
        .setCategory(NotificationCompat.CATEGORY_EMAIL)
        .setContentTitle(title)
        .setContentText(message)
        .setStyle(NotificationCompat.BigTextStyle().bigText(message))
        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
        .withLockScreenTitle(context, CHANNEL, icon, publicTitle)
        .addExtras(bundleOf(MARKER to true))
}

/**
 * A null bundle or a missing list yields an empty list.
 */
private fun Bundle?.pendingMail(): List<Bundle> =
    this?.getParcelableArrayList<Bundle>(MESSAGES) ?: emptyList()

/**
 * Account, mailbox and uid must all be present; a missing validity reads as 0.
 */
internal fun Bundle.mailTarget(): NewMailNotificationTarget? {
    val accountKey = getString("account") ?: return null
    val mailboxId = getString("mailbox") ?: return null
    val uid = getString("uid") ?: return null
    return NewMailNotificationTarget(accountKey, mailboxId, uid, getLong("validity"))
}

/**
 * Takes the account from a summary first, then from a child's target, then from the first stored
 * bundle.
 */
private fun Bundle.newMailAccount(): String? =
    getString(SUMMARY_ACCOUNT)
        ?: getBundle(MESSAGE_TARGET)?.getString("account")
        ?: pendingMail().firstOrNull()?.getString("account")

/**
 * The same parts always give the same name-based UUID, so tags stay stable across runs.
 */
private fun notificationKey(vararg parts: String): String =
    UUID.nameUUIDFromBytes(CollectionFields.encode(*parts).encodeToByteArray()).toString()

fun updateMailWorkspaceSelected(context: Context, selected: Boolean) = synchronized(NewMailNotificationLock) {
    // The flag is set first so the dismissal below sees the new selection.
    mailWorkspaceSelected = selected
    dismissNewMailIfOpen(context)
}

fun acknowledgeNewMailIfOpen(context: Context) = synchronized(NewMailNotificationLock) {
    dismissNewMailIfOpen(context)
}

/**
 * While mail is readable, cancels every marked notification and, on Android O and later, anything
 * on the mail channel.
 */
private fun dismissNewMailIfOpen(context: Context) {
    if (!mailWorkspaceIsReadable(context)) return
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    manager.activeNotifications.filter { notification ->
        notification.notification.extras.getBoolean(MARKER) ||
            (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    notification.notification.channelId == CHANNEL
            )
    }.forEach { notification -> manager.cancel(notification.tag, notification.id) }
}

/**
 * A missing system service counts as not readable, so notifications still get posted.
 */
private fun mailWorkspaceIsReadable(context: Context): Boolean {
    if (!mailWorkspaceSelected || !isMailAppVisible()) return false
    val power = context.getSystemService(PowerManager::class.java) ?: return false
    if (!power.isInteractive) return false
    val keyguard = context.getSystemService(KeyguardManager::class.java) ?: return false
    return !keyguard.isKeyguardLocked
}

/**
 * Among the notifications built here, only summaries carry this token extra, so only a summary
 * with this exact token is cancelled.
 */
fun dismissNotificationIfCurrent(context: Context, token: String) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    synchronized(NewMailNotificationLock) {
        manager.activeNotifications.firstOrNull { notification ->
            notification.notification.extras.getString("morga.mail.notification_token") == token
        }?.let { notification -> manager.cancel(notification.tag, notification.id) }
    }
}

fun showMailNotificationActionFailure(context: Context, token: String, message: String) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    // The message serves as title and lock-screen title with an empty body. The token-based tag
    // means a repeated failure for the same token replaces the earlier notice, and notify's result
    // is ignored.
    val notification = mailNotificationBuilder(context, message, "", message)
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .build()
    runCatching { manager.notify("morga-mail-action-failed-$token", ID, notification) }
}
