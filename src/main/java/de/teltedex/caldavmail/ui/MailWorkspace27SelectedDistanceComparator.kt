package de.teltedex.caldavmail.ui

/**
 * Sorts preview mails by their list distance from the selected index, and equal distances compare
 * as ties, so a stable sort keeps list order.
 */
private class MailWorkspace27SelectedDistanceComparator(private val mails: List<PreviewMail>, private val selectedIndex: Int) : Comparator<PreviewMail> { override fun compare(a: PreviewMail, b: PreviewMail): Int = compareValues(kotlin.math.abs(mails.indexOf(a) - selectedIndex), kotlin.math.abs(mails.indexOf(b) - selectedIndex)) }
