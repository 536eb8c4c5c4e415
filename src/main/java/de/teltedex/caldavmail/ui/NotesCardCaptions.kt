package de.teltedex.caldavmail.ui

/**
 * The captions a page card shows above its text: the section path and the book name.
 * The book may be `null`.
 */
internal data class NotesCardCaptions(val section: String, val book: String?)
