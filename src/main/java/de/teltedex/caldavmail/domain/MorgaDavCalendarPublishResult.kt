/*
 * Reports how many items were published, which URIs are still pending, and whether private changes
 * wait.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavCalendarPublishResult(
    val published: Int,
    val pendingUris: List<String>,
    val privateChangesPending: Boolean
)
