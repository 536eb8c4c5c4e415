package de.teltedex.caldavmail.domain

/**
 * An empty instance means no type and not preferred.
 */
data class DeviceTransferParameters(val type: String? = null, val preferred: Boolean = false)

/**
 * The TYPE and PREF a device data row can hold for [property]: its TYPE values other than "pref",
 * lower-cased, sorted and joined by "," as Android's type table spells them ("fax,work", "cell,work"). Null when the
 * property carries other parameters (a language, an ALTID, a label), which a data row would lose.
 */
fun deviceTransferParameters(property: VCardProperty): DeviceTransferParameters? {
    val parameters = property.header.split(';').drop(1).map { it.substringBefore('=').uppercase() to it.substringAfter('=', "") }
    if (parameters.any { it.first !in setOf("TYPE", "PREF", "VALUE", "CHARSET") }) return null
    val types = parameters.filter { it.first == "TYPE" }
        .flatMap { it.second.trim('"').split(',') }
        .map { it.trim().lowercase() }
        .filter(String::isNotEmpty)
    return DeviceTransferParameters(
        (types - "pref").sorted().joinToString(",").ifEmpty { null },
        "pref" in types || parameters.any { it.first == "PREF" },
    )
}
