/*
 * Holds a book selection together with a set of contact strings.
 */
package de.teltedex.caldavmail.ui

internal data class AddressBookDeletion(
    val target: BookSelection,
    val contacts: Set<String>,
)
