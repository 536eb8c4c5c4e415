/*
 * Holds the name order and additions flag and round-trips them through a tagged three-field
 * CollectionFields string.
 */
package de.teltedex.caldavmail.domain

data class ContactNameDisplay(
    val order: ContactNameOrder = ContactNameOrder.GIVEN_FAMILY,
    val additions: Boolean = false,
) {
    fun encode(): String = CollectionFields.encode("contact-name-v1", order.name, additions.toString())

    companion object {
        // Input with the wrong tag, field count, flag text or order name falls back to
        // GIVEN_FAMILY without additions, because runCatching absorbs the require and valueOf
        // failures.
        fun decode(raw: String?): ContactNameDisplay = runCatching {
            val values = CollectionFields.decode(raw.orEmpty())
            require(values.size == 3 && values[0] == "contact-name-v1" && values[2] in setOf("true", "false"))
            ContactNameDisplay(ContactNameOrder.valueOf(values[1]), values[2] == "true")
        }.getOrElse { ContactNameDisplay() }
    }
}
