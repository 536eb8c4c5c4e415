/*
 * Lists three compose kinds: a new message, a reply and a forward.
 */
package de.teltedex.caldavmail.ui

internal enum class ComposeSignatureKind { NEW, REPLY, FORWARD }
