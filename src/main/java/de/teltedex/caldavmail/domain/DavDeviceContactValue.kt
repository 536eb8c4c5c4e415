/*
 * Holds one typed contact value as a string whose form init checks against its type, so each
 * instance keeps a canonical form; encode writes the type name and value as two fields.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactValue(
    val type: DavDeviceContactValueType,
    val value: String = ""
) {
    init {
        require(value.length <= 32_000_000)
        when (type) {
            DavDeviceContactValueType.NULL -> require(value.isEmpty())
            DavDeviceContactValueType.TEXT -> Unit
            DavDeviceContactValueType.INTEGER -> {
                val parsed = value.toLongOrNull()
                // Only canonical integers pass: "-5" is kept, while "007" and "+5" parse but print
                // back differently.
                require(parsed?.toString() == value)
            }
            DavDeviceContactValueType.REAL -> {
                val parsed = value.toDoubleOrNull()
                // NaN and the infinities parse but are refused.
                require(parsed != null && parsed.isFinite())
            }
            // Base64 shape: the length is a multiple of 4, with at most two trailing = signs.
            DavDeviceContactValueType.BINARY -> require(value.length % 4 == 0 && value.matches(Regex("[A-Za-z0-9+/]*={0,2}")))
            DavDeviceContactValueType.BINARY_SHA256 -> {
                // The form is size, colon, then 64 lowercase hex digits; the size must be 1 to
                // 32,000,000, with no leading zeros or sign.
                val size = value.substringBefore(':').toLongOrNull()
                require(size != null && size in 1L..32_000_000L)
                require(size.toString() == value.substringBefore(':'))
                require(value.substringAfter(':').matches(Regex("[0-9a-f]{64}")))
            }
        }
    }

    fun encode(): String = CollectionFields.encode(type.name, value)

    companion object {
        // A null string becomes NULL, kept apart from empty TEXT.
        fun text(value: String?): DavDeviceContactValue =
            if (value == null) {
                DavDeviceContactValue(DavDeviceContactValueType.NULL)
            } else {
                DavDeviceContactValue(DavDeviceContactValueType.TEXT, value)
            }

        fun integer(value: Long): DavDeviceContactValue =
            DavDeviceContactValue(DavDeviceContactValueType.INTEGER, value.toString())

        fun binaryDigest(size: Long, sha256: String): DavDeviceContactValue =
            DavDeviceContactValue(DavDeviceContactValueType.BINARY_SHA256, "$size:$sha256")
    }
}
