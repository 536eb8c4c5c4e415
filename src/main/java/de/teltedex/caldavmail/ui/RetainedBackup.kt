/*
 * Binds files and a label into a suspend callback that backs up the given bytes.
 */
package de.teltedex.caldavmail.ui

private fun retainedBackup(files: ExchangeFiles, label: String): suspend (ByteArray) -> Boolean =
    { bytes -> backup(files, label, bytes) }
