/*
 * When its DisposableEffect is disposed, tells the notifier that the mail workspace is no longer
 * selected.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.DisposableEffectResult

internal class MailWorkspaceDisposer(
    private val connectionIssueNotifier: MailConnectionIssueNotifier,
) : DisposableEffectResult {
    override fun dispose() {
        connectionIssueNotifier.setMailWorkspaceSelected(false)
    }
}
