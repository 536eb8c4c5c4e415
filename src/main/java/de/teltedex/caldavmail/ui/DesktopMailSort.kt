/*
 * Keeps the mail list's sort column and direction, and sorts preview mails by them. `by` returns a
 * new instance for the next column choice instead of mutating this one, and `apply` builds a
 * per-column comparator and reverses it when descending.
 */
package de.teltedex.caldavmail.ui

import kotlin.comparisons.compareBy
import kotlin.comparisons.then

data class DesktopMailSort(
    val column: DesktopMailColumn = DesktopMailColumn.DATE,
    val descending: Boolean = true,
) {
    /**
     * Choosing the current column again flips the direction. A new column starts descending for
     * DATE and ATTACHMENTS and ascending otherwise, so going from SUBJECT to DATE gives DATE
     * descending.
     */
    fun by(next: DesktopMailColumn): DesktopMailSort =
        DesktopMailSort(
            column = next,
            descending = if (next == column) !descending else next == DesktopMailColumn.DATE || next == DesktopMailColumn.ATTACHMENTS,
        )

    fun apply(mails: List<PreviewMail>): List<PreviewMail> {
        val comparator: Comparator<PreviewMail> = when (column) {
            DesktopMailColumn.CORRESPONDENT -> compareBy { alphabeticalSortKey(it.listCorrespondents.trimStart(*charArrayOf())) }
            DesktopMailColumn.SUBJECT -> compareBy { alphabeticalSortKey(it.subject) }
            DesktopMailColumn.FOLDER -> compareBy { alphabeticalSortKey(it.folderLabel) }
            DesktopMailColumn.DATE -> compareBy { it.timestamp }
            DesktopMailColumn.ATTACHMENTS -> compareBy { it.attachmentBytes }
        }
        // Direction is applied before the null grouping below is prepended, so that grouping
        // itself is not reversed.
        var ordered = if (descending) comparator.reversed() else comparator
        if (column == DesktopMailColumn.ATTACHMENTS) {
            // Unknown (null) attachments always sort last regardless of direction.
            ordered = compareBy<PreviewMail> { it.attachmentBytes == null } then ordered
        }
        // sortedWith is stable, so mails with equal keys keep their input order.
        return mails.sortedWith(ordered)
    }
}
