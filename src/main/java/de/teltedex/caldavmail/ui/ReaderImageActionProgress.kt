/*
 * Ties a running image action to its resolved progress label.
 */
package de.teltedex.caldavmail.ui

data class ReaderImageActionProgress(
    val action: ReaderImageAction,
    val label: String,
)
