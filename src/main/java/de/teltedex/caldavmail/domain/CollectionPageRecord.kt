/*
 * Pairs a record's type and id with its remote state.
 */
package de.teltedex.caldavmail.domain

data class CollectionPageRecord(val type: String, val id: String, val remote: CollectionRemote)
