/*
 * Builds collection and member identity strings through CalDavResourceScope, turning its
 * IllegalArgumentException into DavDeviceCalendarProjectionUnsupported("resource_source").
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavResourceScope

fun davDeviceCalendarCollectionIdentity(collectionId: String): String = try {
    CalDavResourceScope.collectionIdentity(collectionId)!!
} catch (e: IllegalArgumentException) {
    throw DavDeviceCalendarProjectionUnsupported("resource_source")
}

fun davDeviceCalendarMemberIdentity(collectionId: String, resourceId: String): String = try {
    // Only IllegalArgumentException is mapped here, and any other exception from the scope
    // propagates unchanged.
    CalDavResourceScope.memberIdentity(collectionId, resourceId)!!
} catch (e: IllegalArgumentException) {
    throw DavDeviceCalendarProjectionUnsupported("resource_source")
}
