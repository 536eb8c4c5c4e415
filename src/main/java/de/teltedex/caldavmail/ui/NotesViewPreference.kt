package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CollectionFields

/**
 * A saved notes view: the selected book, section and page together with zoom level,
 * page filter and display flags. It can be encoded to a string and decoded again.
 */
data class NotesViewPreference(
    val bookId: String = "",
    val sectionId: String = "",
    val pageId: String = "",
    /** Zoom level, 0..3. */
    val zoom: Int = 3,
    val filter: NotesPageFilter? = null,
    val acrossBooks: Boolean = false,
    val pagesExpanded: Boolean = true,
) {
    /** True when a filter is set or the view is zoomed out below level 3. */
    fun isOverview(): Boolean = filter != null || zoom < 3

    /**
     * Returns [previous], taking over the current page when it points at the same book and
     * section. Without a previous view, this view zoomed out to level 1 with no filter.
     */
    fun overviewAfterReading(previous: NotesViewPreference?): NotesViewPreference =
        previous?.let { origin ->
            if (origin.bookId == bookId && origin.sectionId == sectionId) {
                // Keeps the origin's zoom and filter but moves it to the page just read.
                origin.copy(pageId = pageId)
            } else {
                // This page belongs to another book or section, so it is not carried over.
                origin
            }
        } ?: copy(zoom = 1, filter = null)

    /**
     * Field order is the index contract with decode (0..6). A null filter is written as an empty
     * field, which matches no entry name and decodes back to null.
     */
    fun encode(): String = CollectionFields.encode(
        bookId,
        sectionId,
        pageId,
        zoom.toString(),
        filter?.name.orEmpty(),
        acrossBooks.toString(),
        pagesExpanded.toString(),
    )

    companion object {
        /** Parses an encoded view; missing or invalid fields fall back to the defaults. */
        fun decode(encoded: String?): NotesViewPreference {
            // Null input or any exception while decoding yields an all-default view.
            val fields = encoded?.let { runCatching { CollectionFields.decode(it) }.getOrNull() }
                ?: return NotesViewPreference()
            // Missing fields take defaults, so shorter encodings still decode. Flags compare exact
            // text: acrossBooks is true only for "true", while pagesExpanded is false only for
            // "false". A zoom of "7" or "x" becomes 3.
            return NotesViewPreference(
                bookId = fields.getOrElse(0) { "" },
                sectionId = fields.getOrElse(1) { "" },
                pageId = fields.getOrElse(2) { "" },
                zoom = fields.getOrElse(3) { "" }.toIntOrNull()?.takeIf { it in 0..3 } ?: 3,
                filter = NotesPageFilter.entries.find { it.name == fields.getOrElse(4) { "" } },
                acrossBooks = fields.getOrElse(5) { "" } == "true",
                pagesExpanded = fields.getOrElse(6) { "" } != "false",
            )
        }
    }
}
