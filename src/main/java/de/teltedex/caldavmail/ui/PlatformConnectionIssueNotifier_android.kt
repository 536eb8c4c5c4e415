/*
 * Declares the connection notification channel id and notification id, and builds the default
 * connection-issue notifier from the application context held by AndroidStorageEnvironment.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AndroidStorageEnvironment

internal const val CONNECTION_CHANNEL_ID = "morga-mail-connection"
internal const val CONNECTION_NOTIFICATION_ID = 4102

fun defaultMailConnectionIssueNotifier(): MailConnectionIssueNotifier =
    AndroidMailConnectionIssueNotifier(AndroidStorageEnvironment.applicationContext())
