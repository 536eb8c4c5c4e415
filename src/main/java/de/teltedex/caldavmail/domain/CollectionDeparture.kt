/*
 * Holds a type, id and revision, with no behaviour of its own.
 */
package de.teltedex.caldavmail.domain

data class CollectionDeparture(val type: String, val id: String, val revision: Long)
