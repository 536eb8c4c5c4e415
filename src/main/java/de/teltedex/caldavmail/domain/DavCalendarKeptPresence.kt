/*
 * Records whether the local and remote sides are each unchanged.
 */
package de.teltedex.caldavmail.domain

class DavCalendarKeptPresence(
    val localUnchanged: Boolean,
    val remoteUnchanged: Boolean,
) {
    /**
     * True only when both sides report no change.
     */
    val unchanged get() = localUnchanged && remoteUnchanged
}
