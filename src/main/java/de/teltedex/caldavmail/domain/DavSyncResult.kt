/*
 * Data class holding two flags, attempted and covered, compared by value.
 */
package de.teltedex.caldavmail.domain

data class DavSyncResult(val attempted: Boolean, val covered: Boolean)
