/*
 * Wraps backup in a suspend callback with fixed files and label.
 */
package de.teltedex.caldavmail.ui

internal fun backupBinding(files: ExchangeFiles, label: String): (suspend (ByteArray) -> Boolean) =
    { data -> backup(files, label, data) }
