/*
 * Turns a pair of account keys and an optional review flag into one tagged field string through
 * CollectionFields, and parses such a string back, rejecting any input that does not encode again
 * to exactly the same text.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarConnectionChange(
    val previousAccountKey: String,
    val targetAccountKey: String,
    val reviewOnly: Boolean = false,
) {
    fun encode(): String {
        // Keys must be non-blank, bounded and free of C0 control characters and DEL
        require(listOf(previousAccountKey, targetAccountKey).all {
            it.isNotBlank() && it.length <= 1024 && it.none { c -> c < ' ' || c == '\u007f' }
        })
        // Review-only changes use the v2 tag with a fourth field of "1"; all others use v1 with
        // three fields.
        return if (reviewOnly) CollectionFields.encode(
            "dav-calendar-connection-v2",
            previousAccountKey,
            targetAccountKey,
            "1",
        ) else CollectionFields.encode("dav-calendar-connection-v1", previousAccountKey, targetAccountKey)
    }

    /**
     * Leaves both account keys out of the text form.
     */
    override fun toString() = "DavCalendarConnectionChange"

    companion object {
        fun decode(raw: String): DavCalendarConnectionChange {
            val f = CollectionFields.decode(raw)
            val review = f.size == 4 && f[0] == "dav-calendar-connection-v2" && f[3] == "1"
            require(review || f.size == 3 && f[0] == "dav-calendar-connection-v1")
            val value = DavCalendarConnectionChange(f[1], f[2], review)
            require(value.encode() == raw)
            return value
        }
    }
}
