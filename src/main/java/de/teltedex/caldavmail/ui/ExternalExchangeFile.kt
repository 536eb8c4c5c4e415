/*
 * Describes an external file by type, with a lazy name and a byte reader.
 */
package de.teltedex.caldavmail.ui

class ExternalExchangeFile(
    val type: ExchangeFileType,
    val displayName: suspend () -> String? = { null },
    val read: suspend (Int) -> ByteArray
)
