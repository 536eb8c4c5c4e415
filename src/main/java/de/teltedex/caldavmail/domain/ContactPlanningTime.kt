/*
 * Maps each requested email, trimmed and lowercased, to the distinct TZ values of every contact
 * card listing that address; emails with no zone are left out.
 */
package de.teltedex.caldavmail.domain

fun contactPlanningTimeZones(contacts: List<AddressBookContact>, emails: List<String>): Map<String, List<ContactPlanningTimeZone>> {
    val requested = emails.map { it.trim().lowercase() }.filter(String::isNotBlank).toSet()
    // A list of only blank emails returns empty without scanning contacts.
    if (requested.isEmpty()) return emptyMap()
    val result = linkedMapOf<String, MutableList<ContactPlanningTimeZone>>()
    contacts.forEach { contact ->
        val addresses = contact.card.contactSearchData().emails
            .map { it.trim().lowercase() }
            .filter(requested::contains)
            .toSet()
        if (addresses.isEmpty()) return@forEach
        // The 3.0 flag is passed to contactTimeZoneValueType for each zone value.
        val legacy = contact.card.values("VERSION").firstOrNull() == "3.0"
        val zones = contact.card.contactFields()
            .filter { it.kind == VCardContactFieldKind.TZ }
            .flatMap { field ->
                field.values.flatten()
                    .filter(String::isNotBlank)
                    .map { ContactPlanningTimeZone(it, contactTimeZoneValueType(field, legacy)) }
            }
        // Contacts sharing an address merge their zones under one key; duplicates are removed on
        // return.
        addresses.forEach { address -> result.getOrPut(address) { mutableListOf() }.addAll(zones) }
    }
    return result.mapValues { it.value.distinct() }.filterValues(List<ContactPlanningTimeZone>::isNotEmpty)
}
