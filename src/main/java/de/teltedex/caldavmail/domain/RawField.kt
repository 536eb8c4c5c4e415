/*
 * Pairs a vCard property kind with a mime type, columns and an optional type.
 */
package de.teltedex.caldavmail.domain

internal data class RawField(
    val kind: VCardContactFieldKind,
    val mime: String,
    val columns: List<String>,
    val type: Int? = null,
)
