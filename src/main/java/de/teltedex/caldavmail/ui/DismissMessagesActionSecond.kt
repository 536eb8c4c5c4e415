/*
 * Function object that, when invoked, calls dismissMessages on the held cancellation state.
 */
package de.teltedex.caldavmail.ui

private class DismissMessagesActionSecond(
    private val receiver: CalendarCancellationState,
) : () -> Unit {
    override fun invoke() {
        receiver.dismissMessages()
    }
}
