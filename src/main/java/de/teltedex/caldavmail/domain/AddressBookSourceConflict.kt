/*
 * Holds the local vCard and remote CardDAV contact for one id; either side may be null, and both
 * versions default to zero.
 */
package de.teltedex.caldavmail.domain

data class AddressBookSourceConflict(
    val id: String,
    val local: VCardDocument?,
    val remote: CardDavContact?,
    val localVersion: Long = 0,
    val conflictVersion: Long = 0
)
