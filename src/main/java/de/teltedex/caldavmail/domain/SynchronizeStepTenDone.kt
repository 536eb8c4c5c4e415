/*
 * Suspending function that does no work and returns Unit.
 */
package de.teltedex.caldavmail.domain

private suspend fun synchronizeStepTenDone() = Unit
