/*
 * Tracks which accounts are excluded from notes, keeping keys trimmed and lowercased so checks
 * ignore case and surrounding spaces. Each change returns a new copy, and encode and decode turn
 * the set into a tagged field list and back.
 */
package de.teltedex.caldavmail.domain

data class NotesAccountAvailability(
    val excluded: Set<String> = emptySet(),
) {
    /**
     * The key is normalized like the stored ones, so " Work@X " counts as excluded when "work@x"
     * is stored.
     */
    fun isAvailable(account: String): Boolean = account.trim().lowercase() !in excluded

    fun <T> filterAccounts(accounts: Map<String, T>): Map<String, T> = accounts.filterKeys { isAvailable(it) }

    fun filterSelection(accounts: Set<String>): Set<String> = accounts.filterTo(linkedSetOf(), ::isAvailable)

    fun withAvailable(account: String, available: Boolean): NotesAccountAvailability {
        val key = account.trim().lowercase()
        // A blank name would normalize to an empty key, so it throws IllegalArgumentException
        // instead.
        require(key.isNotEmpty())
        return copy(excluded = if (available) excluded - key else excluded + key)
    }

    /**
     * Sorting keeps the encoded string the same for equal sets.
     */
    fun encode(): String = CollectionFields.encode(
        "notes-account-availability-v1", *excluded.sorted().toTypedArray()
    )

    companion object {
        fun decode(raw: String?): NotesAccountAvailability {
            if (raw.isNullOrEmpty()) return NotesAccountAvailability()
            val fields = CollectionFields.decode(raw)
            // Only null or empty input means nothing is excluded; a missing or different tag
            // throws.
            require(fields.firstOrNull() == "notes-account-availability-v1")
            return NotesAccountAvailability(
                fields.drop(1).map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
            )
        }
    }
}
