/*
 * Reads back the fields that VaultEncoder writes, one at a time, by moving a cursor forward. Each
 * field is a decimal length, a colon, then that many characters. Any bad length, number or count
 * throws an error.
 */
package de.teltedex.caldavmail.domain

internal class VaultDecoder(private val source: String) {
    private var position = 0

    val hasRemaining: Boolean get() = position < source.length

    fun value(): String {
        val separator = source.indexOf(':', position)
        // indexOf returns -1 when no colon remains, and -1 is below position.
        if (separator < position) malformed()
        val length = source.substring(position, separator).toIntOrNull() ?: malformed()
        // For "3:abc" at position 0, the separator is at 1, so the value ends at 5 and the cursor
        // moves to 5.
        if (length < 0 || separator + 1 + length > source.length) malformed()
        val result = source.substring(separator + 1, separator + 1 + length)
        position = separator + 1 + length
        return result
    }

    fun int(): Int = value().toIntOrNull() ?: malformed()
    fun long(): Long = value().toLongOrNull() ?: malformed()
    /**
     * Text other than "1" reads as false without raising an error.
     */
    fun bool(): Boolean = value() == "1"

    fun count(maximum: Int): Int = int().also {
        if (it !in 0..maximum) malformed()
    }

    private fun malformed(): Nothing =
        error("Der lokale Cloud-Tresor ist beschädigt.")
}
