/*
 * Builds a tap action for one mail: in selection mode it toggles that mail's selection, otherwise
 * it selects it.
 */
package de.teltedex.caldavmail.ui

internal class MailListSelectAction(
    private val selectionMode: Boolean,
    private val onToggleSelection: (String) -> Unit,
    private val mail: PreviewMail,
    private val onSelect: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (selectionMode) onToggleSelection(mail.id) else onSelect(mail.id)
    }
}
