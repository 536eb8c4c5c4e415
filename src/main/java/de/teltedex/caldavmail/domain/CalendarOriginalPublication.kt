/*
 * Pairs a remote reference with a list of file id strings.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalPublication(
    val reference: CalendarOriginalRemoteReference,
    val fileIds: List<String>,
)
