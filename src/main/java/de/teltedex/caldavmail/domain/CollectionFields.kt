/*
 * Packs strings into one length-prefixed string and splits it back, so values may contain any
 * character, colons included.
 */
package de.teltedex.caldavmail.domain

// Fields are stored length-prefixed as "<length>:<value>" and concatenated.
object CollectionFields {
    fun encode(vararg values: String): String = values.joinToString(separator = "") { "${it.length}:$it" }

    fun decode(raw: String): List<String> {
        require(raw.length <= 32_000_000)
        val values = ArrayList<String>()
        var position = 0
        while (position < raw.length) {
            val separator = raw.indexOf(':', position)
            // indexOf returns -1 when no colon remains, which fails this check.
            require(separator >= position)
            val length = raw.substring(position, separator).toIntOrNull() ?: error("Ungültiger Adressbuchspeicher.")
            // Rejects negative lengths and lengths running past the input's end. For example,
            // "5:ab" fails because only 2 characters follow the colon.
            require(length >= 0 && length <= raw.length - separator - 1)
            val start = separator + 1
            values.add(raw.substring(start, start + length))
            position = start + length
        }
        return values
    }
}
