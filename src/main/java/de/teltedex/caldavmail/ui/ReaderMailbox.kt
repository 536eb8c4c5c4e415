/*
 * Holds a mailbox name and email and formats them into one label.
 */
package de.teltedex.caldavmail.ui

data class ReaderMailbox(
    val name: String,
    val email: String,
) {
    /**
     * A blank part falls back to the other, and if both are blank the result is the empty email.
     */
    val label: String
        get() = when {
            name.isBlank() -> email
            email.isBlank() -> name
            else -> "$name <$email>"
        }
}
