/*
 * Counts the outcomes of a contact transfer: completed, retained, removal pending, and copied with
 * removal unconfirmed. The + operator sums two results field by field.
 */
package de.teltedex.caldavmail.domain

data class ContactTransferResult(
    val completed: Int,
    val retained: Int,
    val removalPending: Int,
    val copiedRemovalUnconfirmed: Int = 0,
) {
    operator fun plus(other: ContactTransferResult) = ContactTransferResult(
        completed + other.completed, retained + other.retained, removalPending + other.removalPending,
        copiedRemovalUnconfirmed + other.copiedRemovalUnconfirmed,
    )
}
