/*
 * Pairs a row label with the mailboxes shown on that reader address line.
 */
package de.teltedex.caldavmail.ui

data class ReaderAddressRow(
    val label: String,
    val addresses: List<ReaderMailbox>,
)
