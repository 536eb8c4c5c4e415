/*
 * Records which single CalDAV resource an invitation, identified by mail account, UID and
 * organizer, is linked to. Construction validates every field. The record is stored as a tagged
 * nine-field string through CollectionFields, and decoding goes back through the constructor, so
 * it is validated again.
 */
package de.teltedex.caldavmail.domain

/** A durable relationship between a message and one exact linked CalDAV copy. */
public data class CalendarSeriesLink(
    val mailAccount: String,
    val invitationUid: String,
    val invitationOrganizer: String,
    val calendarUrl: String,
    val calendarLogin: String,
    val resourceUrl: String,
    val targetUid: String,
    val targetOrganizer: String,
) {
    init {
        // Every field must be non-blank, at most 8192 characters long and free of control
        // characters below space and of DEL. A value containing a newline is therefore rejected.
        require(
            listOf(
                mailAccount,
                invitationUid,
                invitationOrganizer,
                calendarUrl,
                calendarLogin,
                resourceUrl,
                targetUid,
                targetOrganizer,
            ).all { it.isNotBlank() && it.length <= 8192 && it.none { c -> c < ' ' || c == '\u007f' } },
        )
        require(calendarUrl.startsWith("https://") && resourceUrl.startsWith("https://"))
    }

    /**
     * The account and UID must match exactly, while the organizer ignores case, so "MAILTO:A@x"
     * matches "mailto:a@x".
     */
    internal fun matches(account: String, uid: String, organizer: String): Boolean =
        mailAccount == account && invitationUid == uid &&
            invitationOrganizer.equals(organizer, ignoreCase = true)

    /**
     * The version tag comes first, followed by the eight fields in constructor order. Decode reads
     * them by these positions.
     */
    internal fun encode(): String = CollectionFields.encode(
        "calendar-series-link-v1",
        mailAccount,
        invitationUid,
        invitationOrganizer,
        calendarUrl,
        calendarLogin,
        resourceUrl,
        targetUid,
        targetOrganizer,
    )

    internal companion object {
        fun decode(payload: String): CalendarSeriesLink {
            val fields = CollectionFields.decode(payload)
            // The payload needs exactly nine fields, the tag plus eight values. A wrong count or
            // tag throws IllegalArgumentException.
            require(fields.size == 9 && fields.first() == "calendar-series-link-v1")
            return CalendarSeriesLink(
                mailAccount = fields[1],
                invitationUid = fields[2],
                invitationOrganizer = fields[3],
                calendarUrl = fields[4],
                calendarLogin = fields[5],
                resourceUrl = fields[6],
                targetUid = fields[7],
                targetOrganizer = fields[8],
            )
        }
    }
}
