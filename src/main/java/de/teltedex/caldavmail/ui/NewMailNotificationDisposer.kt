/*
 * When its DisposableEffect is disposed, clears the notifier's new-mail notification accounts by
 * passing null.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.DisposableEffectResult

internal class NewMailNotificationDisposer(
    private val connectionIssueNotifier: MailConnectionIssueNotifier,
) : DisposableEffectResult {
    override fun dispose() {
        connectionIssueNotifier.updateNewMailNotificationAccounts(null)
    }
}
