/*
 * A no-argument function object whose every call dismisses the receiver's messages.
 */
package de.teltedex.caldavmail.ui

private class DismissMessagesAction(
    private val receiver: CalendarCancellationState,
) : () -> Unit {
    override fun invoke() {
        receiver.dismissMessages()
    }
}
