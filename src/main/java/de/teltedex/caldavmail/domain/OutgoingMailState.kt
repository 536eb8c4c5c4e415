/*
 * Send states of an outgoing mail; SENT gates sent-copy storage and receipts.
 */
package de.teltedex.caldavmail.domain

enum class OutgoingMailState {
    DRAFT,
    QUEUED,
    SENDING,
    REVIEW,
    SENT,
    INVALID,
    DISCARD_PENDING,
    DRAFT_MISSING,
}
