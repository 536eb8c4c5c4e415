/*
 * Lists the two states a note task can take.
 */
package de.teltedex.caldavmail.domain

enum class NoteTask { OPEN, DONE }
