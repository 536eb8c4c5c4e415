/*
 * A suspend filter over target, sender and signal that always returns false, so it accepts
 * nothing.
 */
package de.teltedex.caldavmail.domain

internal class CalendarMailMonitorFilter : suspend (
    TeamInvitationTarget,
    String,
    CalendarMailSignal,
) -> Boolean {
    override suspend fun invoke(
        target: TeamInvitationTarget,
        sender: String,
        signal: CalendarMailSignal,
    ): Boolean = false
}
