/*
 * Describes one sync failure as a reason key plus optional resource, operation and native ids.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarSyncProblem(
    val reasonKey: String,
    val resourceId: String? = null,
    val operationId: String? = null,
    val nativeId: String? = null,
)
