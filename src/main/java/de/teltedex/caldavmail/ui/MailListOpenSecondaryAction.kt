/*
 * Binds one mail to a secondary id-taking callback as a no-argument action.
 */
package de.teltedex.caldavmail.ui

internal class MailListOpenSecondaryAction(private val action: (String) -> Unit, private val mail: PreviewMail) : () -> Unit {
    override fun invoke() {
        action(mail.id)
    }
}
