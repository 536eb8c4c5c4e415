/*
 * Runs the supplied suspend refresh callback and returns its result.
 */
package de.teltedex.caldavmail.ui

internal suspend fun hostedDavRefresh(onRefresh: suspend () -> Unit) = onRefresh()
