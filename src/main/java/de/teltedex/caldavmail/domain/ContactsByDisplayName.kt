/*
 * Orders contacts by the card's display name, ignoring case, so "Ann" and "ann" tie.
 */
package de.teltedex.caldavmail.domain

import java.util.Comparator

object ContactsByDisplayName : Comparator<AddressBookContact> {
    override fun compare(left: AddressBookContact, right: AddressBookContact): Int =
        compareValues(left.card.displayName.lowercase(), right.card.displayName.lowercase())
}
