/*
 * Pairs an invitation answer with a detail text and a moved flag that defaults to false.
 */
package de.teltedex.caldavmail.domain

data class InvitationAnswerResult(
    val answer: InvitationAnswer,
    val detail: String,
    val moved: Boolean = false,
)
