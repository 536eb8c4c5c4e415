/*
 * Declares two plain enum constants, with no fields or behavior of their own.
 */
package de.teltedex.caldavmail.ui

enum class NotesCutRestriction {
    PARAGRAPH_ASSOCIATIONS,
    INCOMPLETE_EXPORT,
}
