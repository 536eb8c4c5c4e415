package de.teltedex.caldavmail.domain

import android.content.Intent

/**
 * The notification action intents carry the message target as top-level extras (account, mailbox,
 * uid, validity), the same keys a pending-mail bundle uses, so both read through Bundle.mailTarget.
 */
internal fun Intent.mailTarget(): NewMailNotificationTarget? = extras?.mailTarget()

/** Plain-call form used by the action receiver. */
@JvmName("mailTargetOf")
internal fun mailTarget(intent: Intent): NewMailNotificationTarget? = intent.mailTarget()
