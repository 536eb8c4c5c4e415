package de.teltedex.caldavmail.domain

/**
 * A null source counts as writable, so only readOnlyPublication can then block edits.
 */
data class AddressBook(
    val id: String,
    val name: String,
    val synchronized: Boolean,
    val source: AddressBookSource? = null,
    val syncOnSignIn: Boolean = false,
    val readOnlyPublication: Boolean = false,
    val publicationActive: Boolean = false,
) {
    // Writable unless published read-only or backed by a read-only source.
    val writable get() = !readOnlyPublication && (source?.writable != false)
}
