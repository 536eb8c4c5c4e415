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
