/*
 * Filters contacts by their linked source ids against a selected set.
 */
package de.teltedex.caldavmail.domain

data class LinkedContactSourceIndex(
    val links: List<ContactSourceLink> = emptyList(),
    val sourceIdsByContact: Map<String, Set<String>> = emptyMap()
) {
    fun matches(contactId: String, selected: Set<String>): Boolean {
        if (selected.isEmpty()) return true
        val sources = sourceIdsByContact[contactId].orEmpty()
        // A contact without sources matches only if the selection contains the empty id.
        return if (sources.isEmpty()) selected.contains("") else sources.any(selected::contains)
    }
}
