/*
 * Binds one mail to a swipe callback and passes the direction flag through.
 */
package de.teltedex.caldavmail.ui

internal class MailListSwipeAction(private val onSwipe: (PreviewMail, Boolean) -> Unit, private val mail: PreviewMail) : (Boolean) -> Unit {
    override fun invoke(left: Boolean) {
        onSwipe(mail, left)
    }
}
