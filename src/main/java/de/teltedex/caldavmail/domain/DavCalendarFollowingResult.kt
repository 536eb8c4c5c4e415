/*
 * Models the result of a following operation as one of three cases; Completed must carry an
 * operation id, while Pending and NotApplied carry a reason key and may lack one.
 */
package de.teltedex.caldavmail.domain

sealed interface DavCalendarFollowingResult {
    val operationId: String?

    data class Completed(
        override val operationId: String,
    ) : DavCalendarFollowingResult

    data class Pending(
        val reasonKey: String,
        override val operationId: String? = null,
    ) : DavCalendarFollowingResult

    data class NotApplied(
        val reasonKey: String,
        override val operationId: String? = null,
    ) : DavCalendarFollowingResult
}
