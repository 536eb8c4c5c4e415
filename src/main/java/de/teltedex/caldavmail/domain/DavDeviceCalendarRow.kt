/*
 * Wraps one device calendar row as a copied map of column names to nullable strings, giving access
 * to its id and columns and encoding them in key order.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarRow private constructor(
    val values: Map<String, String?>,
) {
    val id: Long get() = checkNotNull(values["_id"]).toLong()
    operator fun get(column: String): String? = values[column]

    // Each column becomes three fields: name, a null marker and the value.
    internal fun encode(): String = CollectionFields.encode(
        *values.entries.sortedBy { it.key }.flatMap { (name, value) ->
            listOf(name, if (value == null) "0" else "1", value.orEmpty())
        }.toTypedArray(),
    )

    internal companion object {
        fun of(values: Map<String, String?>): DavDeviceCalendarRow {
            // The _id must be a positive number written canonically, so "007" parses to 7 but is
            // rejected because "7" differs.
            require(values["_id"]?.toLongOrNull()?.let { it > 0 && values["_id"] == it.toString() } == true)
            require(values.keys.all(String::isNotBlank))
            return DavDeviceCalendarRow(values.toMap())
        }
    }
}
