/*
 * Wraps a suspending refresh callback in a new lambda that forwards each call.
 */
package de.teltedex.caldavmail.ui

internal fun hostedDavRefreshAction(
    onRefresh: suspend () -> Unit,
): suspend () -> Unit = { onRefresh() }
