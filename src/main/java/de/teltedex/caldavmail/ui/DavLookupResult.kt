/*
 * Holds the outcome of a DAV lookup, where the endpoint may be absent.
 */
package de.teltedex.caldavmail.ui

internal data class DavLookupResult(
    val endpoint: String?,
)
