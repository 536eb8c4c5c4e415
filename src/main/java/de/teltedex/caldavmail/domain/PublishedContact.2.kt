/*
 * Projects a vCard onto a flat published contact made of a name, one value list per field kind,
 * and companies. It writes and reads that projection through CollectionFields and merges two
 * edited projections against a common baseline, returning null on any conflict. It also maps
 * desired nicknames and organization columns back onto existing fields and rows, keeping values in
 * their rows where it can. It can tell when a planned row layout would move an organization value
 * into another row. encodeProjection and decodeProjection both follow the order of
 * PublishedContactKinds, so reordering that list changes the stored layout.
 */
package de.teltedex.caldavmail.domain

/** Contact field kinds of a published contact, in projection order. */
val PublishedContactKinds = listOf(
    VCardContactFieldKind.TEL,
    VCardContactFieldKind.EMAIL,
    VCardContactFieldKind.URL,
    VCardContactFieldKind.NOTE,
    VCardContactFieldKind.ORG,
    VCardContactFieldKind.TITLE,
    VCardContactFieldKind.BDAY,
    VCardContactFieldKind.ANNIVERSARY,
    VCardContactFieldKind.NICKNAME,
    VCardContactFieldKind.ROLE
)

internal val PublishedOrganizationKinds = setOf(
    VCardContactFieldKind.ORG,
    VCardContactFieldKind.TITLE,
    VCardContactFieldKind.ROLE
)

/**
 * Kinds without fields are absent from the map, blank values are dropped, and companies come only
 * from ORG fields.
 */
fun publishedContact(card: VCardDocument) = PublishedContact(
    card.displayName,
    card.contactFields().filter { it.kind in PublishedContactKinds && it.kind != VCardContactFieldKind.ORG }
        .groupBy { it.kind }
        .mapValues { (kind, fields) ->
            if (kind == VCardContactFieldKind.NICKNAME) {
                // A nickname field contributes its whole single component list, so one field can
                // yield several nicknames.
                fields.flatMap { it.values.single() }.filter(String::isNotBlank)
            } else fields.mapNotNull { publishedValue(it) }.filter(String::isNotBlank)
        },
    card.contactFields().filter { it.kind == VCardContactFieldKind.ORG }.mapNotNull { it.publishedCompany() }
)

/** Company and department of an ORG field, or null when both are blank. */
internal fun VCardContactField.publishedCompany(): PublishedCompany? =
    PublishedCompany(values[0].single(), values[1].single())
        .takeIf { it.name.isNotBlank() || it.department.isNotBlank() }

internal fun encodeCompanies(companies: List<PublishedCompany>): String =
    CollectionFields.encode(*companies.map { it.encode() }.toTypedArray())

/**
 * Fails unless the encoded company splits into exactly a name and a department.
 */
private fun decodeCompany(value: String): PublishedCompany {
    val fields = CollectionFields.decode(value)
    require(fields.size == 2)
    return PublishedCompany(fields[0], fields[1])
}

/**
 * The layout is the name, one encoded list per entry of PublishedContactKinds, then the companies:
 * twelve fields for the current ten kinds.
 */
fun encodeProjection(contact: PublishedContact): String = CollectionFields.encode(
    contact.name,
    *PublishedContactKinds.map { CollectionFields.encode(*contact.publishedValues(it).toTypedArray()) }.toTypedArray(),
    encodeCompanies(contact.companies())
)

fun decodeProjection(value: String): PublishedContact {
    val values = CollectionFields.decode(value)
    // Shorter layouts are accepted. zip pairs only as many kinds as there are fields after the
    // name, so seven fields fill TEL through TITLE. In a twelve-field value, zip leaves the
    // trailing companies field out of the map.
    require(values.size in setOf(7, 9, 10, 11, PublishedContactKinds.size + 2))
    // Companies stay null unless the value has all twelve fields.
    val organizations = values.getOrNull(PublishedContactKinds.size + 1)
        ?.let(CollectionFields::decode)?.map(::decodeCompany)
    // An empty field becomes an empty list rather than being decoded.
    return PublishedContact(
        values.first(),
        PublishedContactKinds.zip(values.drop(1).map { if (it.isEmpty()) emptyList() else CollectionFields.decode(it) }).toMap(),
        organizations
    )
}

/**
 * An unchanged side yields the other side's value, and agreement yields the shared value. Two
 * different changes yield null as a conflict. Example: baseline a, morga b, android a gives b.
 */
private fun <T> merge(baseline: T, morga: T, android: T): T? = when {
    android == morga -> morga
    android == baseline -> morga
    morga == baseline -> android
    else -> null
}

fun mergePublishedContact(
    baseline: PublishedContact,
    morga: PublishedContact,
    android: PublishedContact
): PublishedContact? {
    // Each return null here, and inside run and map below, leaves mergePublishedContact itself,
    // because those lambdas are inlined, so any single conflict fails the whole merge.
    val name = merge(baseline.name, morga.name, android.name) ?: return null
    val values = LinkedHashMap<VCardContactFieldKind, List<String>>()
    for (kind in PublishedContactKinds.filterNot { it == VCardContactFieldKind.ORG }) {
        values[kind] = merge(baseline.publishedValues(kind), morga.publishedValues(kind), android.publishedValues(kind)) ?: return null
    }
    // When the company lists conflict, departments are merged row by row. This needs both sides to
    // list the same names in the same order, with names unique in the baseline and in morga.
    // Example: baseline [A/Sales, B/], morga [A/Ops, B/] and android [A/Sales, B/IT] give [A/Ops,
    // B/IT].
    val companies = merge(baseline.companies(), morga.companies(), android.companies()) ?: run {
        val morgaNames = morga.companies().map { it.name }
        val baselineCompanies = baseline.companies()
        val baselineNames = baselineCompanies.associateBy { it.name }
        val androidNames = android.companies().map { it.name }
        if (baselineNames.size != baselineCompanies.size || morgaNames.toSet().size != morgaNames.size ||
            morgaNames != androidNames
        ) return null
        morgaNames.indices.map { index ->
            val oldDepartment = baselineNames[morgaNames[index]]?.department.orEmpty()
            val department = merge(oldDepartment, morga.companies()[index].department, android.companies()[index].department)
                ?: return null
            PublishedCompany(morgaNames[index], department)
        }
    }
    return PublishedContact(name, values, companies)
}

/**
 * A date gives null when asContactDate yields none, and publishedContact then drops it. Other
 * kinds take the single value of the first component.
 */
internal fun publishedValue(field: VCardContactField): String? =
    if (field.kind.isContactDate) field.asContactDate()?.androidValue else field.values.first().single().let {
        // A tel: prefix in any letter case is cut from phone values, so TEL:123 becomes 123.
        if (field.kind != VCardContactFieldKind.TEL || !it.startsWith("tel:", true)) it else it.substring(4)
    }

/** Keeps nicknames that are still wanted in place and fills freed slots, then new fields, with the rest. */
internal fun nicknameEdits(previous: List<VCardContactField>, values: List<String>): List<VCardContactField> {
    // remove takes one occurrence per kept value, so duplicate nicknames are matched count by
    // count.
    val remaining = values.toMutableList()
    val preserved = previous.map { field ->
        field.values.single().map { value -> if (remaining.remove(value)) value else null }
    }
    // Leftover values fill freed slots in field order, and a freed slot with nothing left to fill
    // it is removed. Whatever remains becomes new one-value NICKNAME fields. Example: previous
    // [[a, b]] with values [b, c, d] gives [[c, b]] plus a new field [d].
    val additions = remaining.iterator()
    return previous.zip(preserved).map { (field, entries) ->
        field.withValues(0, entries.mapNotNull { value -> value ?: additions.takeIf { it.hasNext() }?.next() })
    } + additions.asSequence().map { VCardContactField(VCardContactFieldKind.NICKNAME).withValues(0, listOf(it)) }
}

/** Keeps the column when it already lists the desired values in order, otherwise refills its rows. */
private fun updateColumn(old: List<String>, desired: List<String>): List<String> {
    var next = 0
    // The first pass keeps nonblank old values that match the desired values in order and blanks
    // the rest. Example: old [A, X, B] with desired [A, B] gives [A, , B].
    var stable = old.map { value -> if (value.isNotBlank() && value == desired.getOrNull(next)) value.also { next++ } else "" }
    if (next == desired.size) return stable
    var index = 0
    // A lone blank row is refilled in place instead of a second row being appended for a single
    // desired value.
    val reusable = old.size == 1 && old.single().isBlank() && desired.size == 1
    // Nonblank slots take desired values in order, blank slots stay blank, and unplaced values are
    // appended. index can pass desired.size, which drop tolerates. Example: old [A, , B] with
    // desired [C] gives [C, , ].
    stable = old.map { if (it.isBlank() && !reusable) "" else (desired.getOrNull(index).orEmpty()).also { _ -> index++ } }
    return stable + desired.drop(index)
}

fun updatePublishedOrganizationRows(
    existing: List<PublishedOrganizationRow>,
    companies: List<PublishedCompany>,
    titles: List<String>,
    roles: List<String> = emptyList()
): List<PublishedOrganizationRow> {
    // Company and department travel as one encoded cell so they stay in the same row. The three
    // columns are realigned independently, and rows are rebuilt up to the longest column.
    val organizations = updateColumn(
        existing.map { if (it.company.isNotBlank() || it.department.isNotBlank()) PublishedCompany(it.company, it.department).encode() else "" },
        companies.map { it.encode() }
    )
    val savedTitles = updateColumn(existing.map { it.title }, titles)
    val savedRoles = updateColumn(existing.map { it.role }, roles)
    return (0 until maxOf(organizations.size, savedTitles.size, savedRoles.size)).map { index ->
        val organization = organizations.getOrNull(index)?.takeIf(String::isNotBlank)?.let(::decodeCompany)
        PublishedOrganizationRow(
            organization?.name.orEmpty(), savedTitles.getOrNull(index).orEmpty(),
            savedRoles.getOrNull(index).orEmpty(), organization?.department.orEmpty()
        )
    }
}

/**
 * Detects a move of a nonblank value into another row, where the target or source row is one of [draftedRows].
 */
private fun movesValue(
    existing: List<PublishedOrganizationRow>,
    planned: List<PublishedOrganizationRow>,
    column: (PublishedOrganizationRow) -> String,
    draftedRows: Set<Int>
): Boolean {
    // With no drafted rows, nothing counts as a move.
    if (draftedRows.isEmpty()) return false
    val before = existing.map(column)
    val after = planned.map(column)
    // A value counts as moved when it is new at its index, an old index held it and no longer
    // does, and either index is drafted. Example: titles [Dev, ] planned as [, Dev] with row 1
    // drafted returns true.
    return after.withIndex().any { (index, value) ->
        value.isNotBlank() && value != before.getOrNull(index) && before.withIndex().any { (old, oldValue) ->
            oldValue == value && (index in draftedRows || old in draftedRows) &&
                after.getOrNull(old) != oldValue
        }
    }
}

/**
 * Tells whether the planned rows would move a company, title, role or department value into another row.
 */
fun wouldReassignOrganizationData(
    existing: List<PublishedOrganizationRow>,
    planned: List<PublishedOrganizationRow>,
    protectedRows: Set<Int>
): Boolean {
    // Rows with a role, before or after, guard company and title moves. Rows with a company or
    // title guard role and department moves, in addition to protectedRows.
    val protectingRoles = existing.indices.filter { existing[it].role.isNotBlank() }.toSet() +
        planned.indices.filter { planned[it].role.isNotBlank() }
    val companyOrTitle: (PublishedOrganizationRow) -> Boolean = {
        it.company.isNotBlank() || it.title.isNotBlank()
    }
    val protectingOrganization = existing.indices.filter { companyOrTitle(existing[it]) }.toSet() +
        planned.indices.filter { companyOrTitle(planned[it]) }
    return movesValue(existing, planned, PublishedOrganizationRow::company, protectedRows + protectingRoles) ||
        movesValue(existing, planned, PublishedOrganizationRow::title, protectedRows + protectingRoles) ||
        movesValue(existing, planned, PublishedOrganizationRow::role, protectedRows + protectingOrganization) ||
        movesValue(existing, planned, PublishedOrganizationRow::department, protectedRows + protectingOrganization)
}
