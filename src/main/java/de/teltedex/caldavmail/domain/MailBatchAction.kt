/*
 * Lists bulk mail actions; only the two mark actions carry a read flag.
 */
package de.teltedex.caldavmail.domain

enum class MailBatchAction(val readValue: Boolean? = null) {
    MOVE,
    COPY,
    DELETE,
    MARK_READ(readValue = true),
    MARK_UNREAD(readValue = false),
}
