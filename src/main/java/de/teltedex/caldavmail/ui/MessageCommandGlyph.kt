/*
 * Enumerates the nine message commands that have a glyph.
 */
package de.teltedex.caldavmail.ui

private enum class MessageCommandGlyph { DELETE, REPLY, REPLY_ALL, FORWARD, MOVE, EDIT, COPY, PRINT, CLOSE }
