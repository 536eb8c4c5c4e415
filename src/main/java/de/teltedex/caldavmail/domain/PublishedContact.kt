/*
 * Models a contact as published values per field kind plus a list of companies, derives a revision
 * string from them, and writes edits back into a VCardDocument. applyTo compares each kind against
 * a baseline contact and emits fields only for kinds whose published values changed. Changed kinds
 * are matched against the card's existing fields so that those fields are rewritten before any new
 * ones are appended. Companies go through updatePublishedOrganizationRows, and applyTo throws
 * PublishedOrganizationConflict when protected ORG fields would receive other data.
 */
package de.teltedex.caldavmail.domain

data class PublishedContact(
    val name: String,
    val fields: Map<VCardContactFieldKind, List<String>>,
    private val organizations: List<PublishedCompany>? = null,
) {
    /**
     * Explicit organizations take precedence; otherwise each ORG value becomes a company with an
     * empty department.
     */
    fun companies(): List<PublishedCompany> = organizations
        ?: (fields[VCardContactFieldKind.ORG] ?: emptyList()).map(::PublishedCompany)

    val revision: String get() {
        // Because non-organization kinds are sorted by publishedValues, reordering their values
        // leaves the revision unchanged, while reordering organization kinds changes it.
        val values = listOf(name) +
            PublishedContactKinds.map { kind -> CollectionFields.encode(*publishedValues(kind).toTypedArray()) } +
            encodeCompanies(companies())
        return importedVCardUid(CollectionFields.encode(*values.toTypedArray()))
    }

    fun applyTo(card: VCardDocument, baseline: PublishedContact): VCardDocument {
        val current = card.contactFields()
        val vcardFields = PublishedContactKinds
            .filterNot { it == VCardContactFieldKind.ORG }
            .flatMap { kind ->
                val values = fields[kind] ?: emptyList()
                // Unchanged kinds emit nothing, so the fields the card already has for them are
                // left untouched.
                if (publishedValues(kind) == baseline.publishedValues(kind)) return@flatMap emptyList()
                // Date kinds only count fields that parse as contact dates.
                val existing = current.filter { it.kind == kind && (!kind.isContactDate || it.asContactDate() != null) }
                if (kind == VCardContactFieldKind.NICKNAME) return@flatMap nicknameEdits(existing, values)
                val remaining = values.toMutableList()
                // Each existing field whose value is still wanted consumes one entry. For example,
                // existing [a, b] with values [b, c] leaves removed [a] and remaining [c], so a is
                // rewritten to c.
                val removed = existing.filterNot { remaining.remove(publishedValue(it)) }
                // Removed fields are overwritten with leftover values or blanked when none remain,
                // and any surplus values become new fields.
                removed.mapIndexed { index, field ->
                    field.withValues(0, listOf(remaining.getOrElse(index) { "" }))
                } + remaining.drop(removed.size).map { VCardContactField(kind).withValues(0, listOf(it)) }
            }
        val organizationFields = if (companies() == baseline.companies()) emptyList() else {
            val existing = current.filter { it.kind == VCardContactFieldKind.ORG && it.publishedCompany() != null }
            // Existing ORG fields become rows by position, with an empty title.
            val oldRows = existing.map {
                val company = checkNotNull(it.publishedCompany())
                PublishedOrganizationRow(company.name, "", department = company.department)
            }
            val rows = updatePublishedOrganizationRows(oldRows, companies(), emptyList())
            // Rows are protected unless they are plain ORG fields without extra non-blank components.
            val protected = existing.indices.filter {
                !(existing[it].header.equals("ORG", ignoreCase = true) &&
                    existing[it].values.drop(2).none { values -> values.any(String::isNotBlank) })
            }.toSet()
            // Throws when wouldReassignOrganizationData reports that rows at the protected indices
            // would change.
            if (wouldReassignOrganizationData(oldRows, rows, protected)) {
                throw PublishedOrganizationConflict()
            }
            // Row i reuses the i-th existing ORG field as its template; rows beyond the existing
            // fields start from a fresh ORG field.
            rows.mapIndexed { index, row ->
                val template = existing.getOrNull(index) ?: VCardContactField(VCardContactFieldKind.ORG)
                template.withValues(0, listOf(row.company))
                    .withValues(1, listOf(row.department))
            }
        }
        // A blank name keeps the card's current display name.
        return card.withContactFields(name.ifBlank { card.displayName }, vcardFields + organizationFields)
    }

    fun publishedValues(kind: VCardContactFieldKind): List<String> =
        if (kind == VCardContactFieldKind.ORG) companies().map(PublishedCompany::name).filter(String::isNotBlank)
        else {
            val values = fields[kind] ?: emptyList()
            // Organization kinds keep their order; other kinds are sorted so that comparisons
            // ignore order.
            if (kind in PublishedOrganizationKinds) values else values.sorted()
        }
}
