package de.teltedex.caldavmail.ui

/**
 * The label of each book by its [BookSelection.key]. Books of this device and of the MOrga account
 * may carry the same name, so a cloud book is marked as such; with [unique] equal labels are
 * numbered as well, for lists where the user must tell every entry apart. [i18n] is the callers'
 * language; book names are the user's own and are not translated.
 */
fun contactBookLabels(books: List<BookSelection>, i18n: MorgaI18n, unique: Boolean = false): Map<String, String> {
    val labels = books.associate { selection ->
        val name = selection.book.name
        val shared = books.any { it.key != selection.key && it.book.name == selection.book.name }
        selection.key to if (shared && selection.repository.scope != "local") "$name (MOrga)" else name
    }
    return if (unique) withUniqueContactLabels(labels) else labels
}

/** Numbers labels that occur more than once ("Privat", "Privat (2)"), in the map's order. */
fun withUniqueContactLabels(labels: Map<String, String>): Map<String, String> {
    val seen = HashMap<String, Int>()
    return labels.mapValues { (_, label) ->
        val count = seen.merge(label.lowercase(), 1, Int::plus)!!
        if (count == 1) label else "$label ($count)"
    }
}
