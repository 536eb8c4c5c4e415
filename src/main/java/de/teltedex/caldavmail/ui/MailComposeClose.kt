/*
 * Holds a close callback that other code can set and invoke.
 */
package de.teltedex.caldavmail.ui

class MailComposeClose {
    var request: (() -> Unit)? = null
}
