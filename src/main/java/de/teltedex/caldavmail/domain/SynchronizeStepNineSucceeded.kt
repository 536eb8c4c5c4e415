/*
 * Suspending function that does no work and always returns true.
 */
package de.teltedex.caldavmail.domain

private suspend fun synchronizeStepNineSucceeded(): Boolean = true
