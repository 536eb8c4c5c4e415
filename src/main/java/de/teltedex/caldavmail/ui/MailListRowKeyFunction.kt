/*
 * Exposes the preview mail row-key extension as a reusable function value.
 */
package de.teltedex.caldavmail.ui

internal val MailListRowKeyFunction: (PreviewMail) -> String = { it.mailListRowKey() }
