/*
 * Lists the four operation kinds a calendar change can carry.
 */
package de.teltedex.caldavmail.domain

enum class DavCalendarChangeKind {
    ASSERT,
    INSERT,
    UPDATE,
    DELETE,
}
