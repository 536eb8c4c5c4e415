/*
 * Orders notes by lowercased title, using the root locale so ordering ignores the default locale.
 */
package de.teltedex.caldavmail.domain

import java.util.Locale

internal val titleComparator: Comparator<NoteDocument> = compareBy { it.title.lowercase(Locale.ROOT) }
