package de.teltedex.caldavmail.ui

/**
 * One letter's block of an alphabetical contact list: [listIndex] is the header's position in
 * the lazy list, its entries follow it, so the rail can scroll straight to a letter.
 */
internal data class ContactListSection<T>(
    val letter: String,
    val listIndex: Int,
    val entries: List<T>,
)
