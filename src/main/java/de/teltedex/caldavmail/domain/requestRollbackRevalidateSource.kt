/*
 * Supplies a rollback source revalidation step that does nothing.
 */
package de.teltedex.caldavmail.domain

internal suspend fun requestRollbackRevalidateSource(): Unit = Unit
