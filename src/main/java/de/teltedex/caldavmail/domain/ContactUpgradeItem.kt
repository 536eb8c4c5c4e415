package de.teltedex.caldavmail.domain

data class ContactUpgradeItem(
    val contact: AddressBookContact,
    val preview: VCardUpgradePreview,
) {
    /**
     * Writes only when a converted card exists, is not already current, and the preview reported
     * no problems.
     */
    val needsWrite: Boolean
        get() = !preview.alreadyCurrent && preview.converted != null && preview.problems.isEmpty()

    /**
     * Details the converted card keeps in fields only vCard 4.0 has (kept as extensions in 3.0),
     * so the preview can say which contacts gain them.
     */
    val specializedDetailCount: Int
        get() = preview.converted?.contactFields.orEmpty().count { it.kind.requiresVCard4 }

    /** The card's lines the upgrade drops ("-") and adds ("+"), for the preview. */
    val diff: List<String>
        get() {
            val before = contact.card.raw.lines().filter(String::isNotBlank)
            val after = preview.converted?.raw?.lines().orEmpty().filter(String::isNotBlank)
            return before.filter { it !in after }.map { "- $it" } + after.filter { it !in before }.map { "+ $it" }
        }

    val changedFields: List<String>
        get() {
            val replacement = preview.converted ?: return emptyList()
            val current = contact.card.properties.groupBy { it.name }
            val replaced = replacement.properties.groupBy { it.name }
            // Uses names from both cards so added and removed properties count. Within one name,
            // order matters, and BEGIN, END and VERSION are ignored.
            return (current.keys + replaced.keys)
                .filter { it !in setOf("BEGIN", "END", "VERSION") && current[it] != replaced[it] }
                .sorted()
        }
}
