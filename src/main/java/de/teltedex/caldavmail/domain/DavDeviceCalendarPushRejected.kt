/*
 * An IllegalStateException whose message is its rejection reason key.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarPushRejected(
    val reasonKey: String,
) : IllegalStateException(reasonKey)
