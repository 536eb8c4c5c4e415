/*
 * Models one editable vCard property through its kind, raw header and per-component value lists.
 * It derives the VALUE type and decides for each kind whether the value is a URI.
 */
package de.teltedex.caldavmail.domain

data class VCardContactField(
    val kind: VCardContactFieldKind,
    val index: Int? = null,
    val header: String = "",
    val values: List<List<String>> = List(kind.components) { listOf("") },
    val newProfileService: String? = null,
    val editedTimeZoneValueType: String? = null,
) {
    // For TZ an edited type takes precedence; otherwise the first VALUE parameter, matched by name
    // without regard to case, is unquoted and lowercased, so VALUE="URI" gives uri.
    val valueType: String?
        get() = editedTimeZoneValueType.takeIf { kind == VCardContactFieldKind.TZ }
            ?: vCardParameter.findAll(header)
                .firstOrNull { it.groupValues.getOrNull(1).equals("VALUE", true) }
                ?.groupValues?.get(2)?.trim('"')?.lowercase()

    val hasTextValue get() = valueType == "text"

    val isUri: Boolean get() =
        when (kind) {
            VCardContactFieldKind.URL,
            VCardContactFieldKind.IMPP,
            VCardContactFieldKind.CALADRURI,
            VCardContactFieldKind.CALURI,
            VCardContactFieldKind.FBURL,
            VCardContactFieldKind.SOURCE,
            VCardContactFieldKind.LOGO,
            VCardContactFieldKind.SOUND,
            VCardContactFieldKind.MEMBER,
            VCardContactFieldKind.ORG_DIRECTORY,
            -> true
            // SOCIALPROFILE is a URI only when there is no new service name and no text VALUE.
            VCardContactFieldKind.SOCIALPROFILE ->
                newProfileService == null && !hasTextValue
            VCardContactFieldKind.TZ,
            VCardContactFieldKind.BIRTHPLACE,
            VCardContactFieldKind.DEATHPLACE,
            -> valueType == "uri"
            // GEO counts as a URI when it holds a single value list.
            VCardContactFieldKind.GEO -> values.size == 1
            VCardContactFieldKind.RELATED,
            VCardContactFieldKind.KEY,
            -> header.isNotEmpty() && !hasTextValue
            else -> false
        }

    // Replaces only the list at component, which must be a valid index into values.
    fun withValues(
        component: Int,
        items: List<String>,
    ): VCardContactField = copy(values = values.toMutableList().also { it[component] = items })
}
