/*
 * Records an origin string alongside read-only and active publication flags.
 */
package de.teltedex.caldavmail.domain

data class AddressBookProvenance(
    val origin: String,
    val readOnlyPublication: Boolean,
    val publicationActive: Boolean,
)
