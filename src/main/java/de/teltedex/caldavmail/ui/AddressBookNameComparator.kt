/*
 * Orders book selections by book name, ignoring letter case.
 */
package de.teltedex.caldavmail.ui

import kotlin.comparisons.compareValues

private class AddressBookNameComparator : Comparator<BookSelection> {
    /**
     * Lowercasing first puts "alpha" before "Beta", which a raw comparison would reverse.
     */
    override fun compare(a: BookSelection, b: BookSelection): Int =
        compareValues(a.book.name.lowercase(), b.book.name.lowercase())
}
