/*
 * Exposes currentMorgaEpochMillis as a plain () -> Long function value.
 */
package de.teltedex.caldavmail.domain

internal object CurrentMorgaEpochMillis : () -> Long {
    override fun invoke(): Long = currentMorgaEpochMillis()
}
