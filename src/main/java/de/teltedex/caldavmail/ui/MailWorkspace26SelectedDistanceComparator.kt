/*
 * Orders preview mails by how far each one sits in the list from the selected index.
 */
package de.teltedex.caldavmail.ui

private class MailWorkspace26SelectedDistanceComparator(
    private val mails: List<PreviewMail>,
    private val selectedIndex: Int,
) : Comparator<PreviewMail> {
    /**
     * For example, with selected index 2, the mails at indexes 1 and 3 tie at distance 1.
     */
    override fun compare(a: PreviewMail, b: PreviewMail): Int =
        compareValues(kotlin.math.abs(mails.indexOf(a) - selectedIndex), kotlin.math.abs(mails.indexOf(b) - selectedIndex))
}
