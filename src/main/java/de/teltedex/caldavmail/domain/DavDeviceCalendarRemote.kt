/*
 * Describes a remote calendar that a device binding works against. It can read the account
 * principal and read, replace, create or delete single resources, each call carrying a context
 * string and each write a beforeWrite hook.
 */
package de.teltedex.caldavmail.domain

interface DavDeviceCalendarRemote {
    suspend fun principal(): CalendarPrincipalIdentity
    suspend fun read(resourceId: String, context: String): CalDavResource
    /**
     * The default simply calls read, so it returns null only if read does.
     */
    suspend fun readOrNull(resourceId: String, context: String): CalDavResource? = read(resourceId, context)
    suspend fun replace(expected: CalDavResource, replacement: String, context: String, beforeWrite: suspend () -> Unit): CalDavResource
    /**
     * The defaults here and for delete throw IllegalStateException, so only implementations that
     * override them can create or delete.
     */
    suspend fun create(resourceId: String, proposal: String, context: String, beforeWrite: suspend () -> Unit): CalDavResource = error("Unsupported original creation")
    suspend fun delete(expected: CalDavResource, context: String, beforeWrite: suspend () -> Unit): Unit = error("Unsupported original deletion")
}
