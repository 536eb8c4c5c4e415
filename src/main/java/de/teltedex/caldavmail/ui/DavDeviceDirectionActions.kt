/*
 * Flags for which direction actions apply, each false unless set by the caller.
 */
package de.teltedex.caldavmail.ui

data class DavDeviceDirectionActions(
    val resume: Boolean = false,
    val retry: Boolean = false,
    val abort: Boolean = false,
    val rollback: Boolean = false,
    val unknown: Boolean = false
)
