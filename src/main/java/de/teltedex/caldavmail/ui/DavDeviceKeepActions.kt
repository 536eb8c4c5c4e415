/*
 * Three keep-action flags with no defaults, so callers must pass each one.
 */
package de.teltedex.caldavmail.ui

data class DavDeviceKeepActions(
    val confirm: Boolean,
    val observe: Boolean,
    val cancel: Boolean
)
