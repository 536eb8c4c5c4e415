/*
 * Binds one mail to an id-taking callback as a no-argument action.
 */
package de.teltedex.caldavmail.ui

internal class MailListOpenAction(private val action: (String) -> Unit, private val mail: PreviewMail) : () -> Unit {
    override fun invoke() {
        action(mail.id)
    }
}
