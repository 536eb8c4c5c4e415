/*
 * Pairs a device contact source with its raw ID, writable flag and optional extra identifiers.
 */
package de.teltedex.caldavmail.domain

internal data class AndroidContactSource(
    val value: DeviceContactSource,
    val rawId: Long,
    val writable: Boolean,
    val simMirror: Boolean = false,
    val proprietary: ProprietaryContactSource? = null,
    val publishedBookId: String? = null,
    val publishedContactId: String? = null,
)
