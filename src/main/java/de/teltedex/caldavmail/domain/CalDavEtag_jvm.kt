package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEntityTag

/** Returns the identity of a CalDAV entity tag. */
internal fun calendarMailEtagIdentity(tag: String): String =
    CalDavEntityTag.identity(tag)
