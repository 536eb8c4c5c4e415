/*
 * Checks that every search term appears, ignoring case, in the display name, any name or any
 * email.
 */
package de.teltedex.caldavmail.domain

data class ContactSearchData(
    val displayName: String,
    val names: List<String>,
    val emails: List<String>,
) {
    /**
     * An empty term list matches every contact.
     */
    fun matches(terms: List<String>): Boolean =
        terms.all { term ->
            displayName.contains(term, ignoreCase = true) ||
                names.any { it.contains(term, ignoreCase = true) } ||
                emails.any { it.contains(term, ignoreCase = true) }
        }
}
