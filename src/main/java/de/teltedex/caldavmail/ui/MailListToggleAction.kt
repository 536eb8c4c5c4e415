/*
 * Binds one mail to the selection-toggle callback as a no-argument action.
 */
package de.teltedex.caldavmail.ui

internal class MailListToggleAction(private val onToggleSelection: (String) -> Unit, private val mail: PreviewMail) : () -> Unit {
    override fun invoke() {
        onToggleSelection(mail.id)
    }
}
