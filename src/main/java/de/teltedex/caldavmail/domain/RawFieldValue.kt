/*
 * One field with its id and component values, plus the parameter text that a card writes after the
 * property name.
 */
package de.teltedex.caldavmail.domain

internal data class RawFieldValue(
    val id: Long,
    val field: RawField,
    val values: List<String>,
    val parameters: String = "",
    val formattedPostal: String? = null,
)
