/*
 * Immutable map of typed column values for one device contact row, read through type-checked
 * accessors and encoded as a deterministic string. Rows come only from of, which copies the map,
 * rejects blank keys, and requires a positive INTEGER _id and an encoding of at most 32,000,000
 * characters.
 */
package de.teltedex.caldavmail.domain

class DavDeviceContactRow private constructor(
    val values: Map<String, DavDeviceContactValue>
) {
    val id: Long
        get() = long("_id")

    /**
     * A missing column or a non-INTEGER type fails with IllegalArgumentException.
     */
    fun long(column: String): Long =
        requireNotNull(values[column]).let {
            require(
                it.type == DavDeviceContactValueType.INTEGER
            )
            it.value.toLong()
        }

    /**
     * A NULL-typed value yields null; any type other than TEXT or NULL fails.
     */
    fun text(column: String): String? =
        requireNotNull(values[column]).let {
            require(
                it.type == DavDeviceContactValueType.TEXT ||
                    it.type == DavDeviceContactValueType.NULL
            )
            it.takeUnless { value ->
                value.type ==
                    DavDeviceContactValueType.NULL
            }?.value
        }

    /**
     * Sorting by key makes equal maps encode identically whatever their iteration order.
     */
    fun encode(): String = CollectionFields.encode(
        *values.entries
            .sortedBy { it.key }
            .flatMap {
                listOf(it.key, it.value.encode())
            }
            .toTypedArray()
    )

    companion object {
        fun of(
            values: Map<String, DavDeviceContactValue>
        ): DavDeviceContactRow {
            require(values.keys.none(String::isBlank))
            return DavDeviceContactRow(
                values.toMap()
            ).also {
                require(
                    it.id > 0 &&
                        it.encode().length <=
                        32_000_000
                )
            }
        }
    }
}
