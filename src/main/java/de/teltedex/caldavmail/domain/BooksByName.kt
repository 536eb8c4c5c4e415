/*
 * Orders address books by name, lowercasing both so "Work" and "work" tie.
 */
package de.teltedex.caldavmail.domain

import java.util.Comparator

object BooksByName : Comparator<AddressBook> {
    override fun compare(left: AddressBook, right: AddressBook): Int =
        compareValues(left.name.lowercase(), right.name.lowercase())
}
