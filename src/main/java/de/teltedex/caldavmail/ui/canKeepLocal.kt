package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavContactConflict

/**
 * Whether the review may keep this device's version: the engines refuse it for a UID held by
 * another resource and for an entry moved to another collection, which are settled first.
 */
internal val MorgaDavContactConflict.canKeepLocal: Boolean
    get() = reason !in setOf("uid_collision", "collection_moved")

internal val MorgaDavCalendarConflict.canKeepLocal: Boolean
    get() = reason !in setOf("uid_collision", "collection_moved")
