/*
 * True once count meets or passes requested; requested 3 with count 3 or 4 gives true.
 */
package de.teltedex.caldavmail.ui

private fun isRequestedCountReached(requested: Int, count: Int): Boolean = count >= requested
