/*
 * Value type for one contact list row: numeric id, key and name.
 */
package de.teltedex.caldavmail.domain

internal data class AndroidContactListRow(
    val id: Long,
    val key: String,
    val name: String,
)
