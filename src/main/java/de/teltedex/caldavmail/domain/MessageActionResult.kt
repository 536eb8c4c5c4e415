/*
 * Reports whether an action removed a message, its read state, and an optional transfer target.
 */
package de.teltedex.caldavmail.domain

data class MessageActionResult(
    val removed: Boolean,
    val read: Boolean,
    val transferTarget: MailTransferTarget? = null,
)
