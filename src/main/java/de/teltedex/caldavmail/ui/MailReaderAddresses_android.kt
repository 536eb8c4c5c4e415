/*
 * Parses an address string into reader mailboxes holding each name and address.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.protocol.ReadableMailAddresses

fun readerMailboxes(value: String): List<ReaderMailbox> =
    ReadableMailAddresses.parse(value).map { ReaderMailbox(it.name(), it.address()) }
