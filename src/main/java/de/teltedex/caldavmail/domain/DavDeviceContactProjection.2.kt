/*
 * Merges edits made to a contact's device projection back into the vCard it came from, and returns
 * null whenever a change cannot be placed without guessing. The public merge compares a before and
 * a current projection one field kind at a time. It pairs removed and added fields into edits and
 * traces each edited field to its source property through projectedSourceFields and sourceField.
 * The resulting replacements and additions are applied together, and the display name, photo and
 * postal labels are then layered onto that result. Fields are compared through nativeSignature,
 * nativeValues and nativeParameters, so parameter order and case, a tel: prefix or a differently
 * spelled date do not count as edits.
 */
package de.teltedex.caldavmail.domain

import java.util.Locale

/**
 * Group 1 is the parameter name and group 2 its value, which is either a quoted string or the text
 * up to the next semicolon. Each match keeps its leading semicolon, which the rebuilding code
 * below relies on when it concatenates matches.
 */
private val nativeParameter = Regex(";(TYPE|PREF)=(\"[^\"]*\"|[^;\"]*)", RegexOption.IGNORE_CASE)
/**
 * Matches the whole ";LABEL=..." text, so it can be cut from an ADR header before a new label is
 * appended.
 */
private val postalLabel = Regex(";LABEL=(\"[^\"]*\"|[^;\"]*)", RegexOption.IGNORE_CASE)

internal fun digest(value: String): String = calendarOriginalDigest(value.encodeToByteArray())

// Normalises TYPE/PREF parameters so that order and case do not affect comparisons.
private fun canonicalNativeParameters(header: String): String =
    nativeParameter.findAll(header).map { match ->
        val name = match.groupValues[1].uppercase(Locale.ROOT)
        // Quotes are stripped and TYPE lists sorted before the parameters themselves are sorted.
        // For example, "TEL;type=work,voice;PREF=1" and "TEL;PREF=1;TYPE=\"VOICE,WORK\"" both
        // become ";PREF=1;TYPE=VOICE,WORK", and all other parameters are dropped.
        val value = match.groupValues[2].trim('"').uppercase(Locale.ROOT)
        ";$name=${if (name == "TYPE") value.split(',').sorted().joinToString(",") else value}"
    }.sorted().joinToString("")

private fun nativeParameters(field: VCardContactField): String =
    canonicalNativeParameters(field.header)

// vCard 3.0 has no PREF parameter, so a preference is written as TYPE=PREF instead.
private fun sourceNativeParameters(field: VCardContactField, source: VCardDocument): String {
    val parameters = nativeParameters(field)
    // Only a 3.0 source whose field carries ";PREF=1" is rewritten; every other case returns the
    // canonical form unchanged.
    if (source.values("VERSION").single() != "3.0" || ";PREF=1" !in parameters) return parameters
    var typed = false
    // Each PREF match is deleted and each TYPE match gains ",PREF", so ";PREF=1;TYPE=CELL" becomes
    // ";TYPE=CELL,PREF". When there is no TYPE match the flag stays false and ";TYPE=PREF" is
    // appended instead.
    return nativeParameter.replace(parameters) { match ->
        val name = match.groupValues[1]
        if (name == "PREF") ""
        else {
            typed = true
            "${match.value},PREF"
        }
    } + if (typed) "" else ";TYPE=PREF"
}

/**
 * Carries only the TYPE or PREF change between the before and after device field onto the source
 * property, so the source's other parameters and unchanged spellings stay as written.
 */
private fun withNativeParameterChanges(
    property: VCardProperty,
    source: VCardDocument,
    before: VCardContactField,
    after: VCardContactField,
): VCardProperty {
    val old = nativeParameters(before)
    val new = nativeParameters(after)
    // TYPE and PREF are tracked separately, so a change in one never rewrites the other.
    // Preference counts only as the exact canonical ";PREF=1".
    val typeChanged = postalType(old) != postalType(new)
    val prefChanged = (";PREF=1" in old) != (";PREF=1" in new)
    fun changed(key: String) = if (key.equals("TYPE", true)) typeChanged else prefChanged
    // For 4.0, matches of a changed name are cut from the source header and the new field's
    // canonical ones appended. For example, "TEL;TYPE=home;PREF=1" losing only its preference
    // becomes "TEL;TYPE=home".
    if (source.values("VERSION").single() == "4.0") {
        val removed = nativeParameter.replace(property.header) { match ->
            if (changed(match.groupValues[1])) "" else match.value
        }
        val added = nativeParameter.findAll(new)
            .filter { changed(it.groupValues[1]) }
            .joinToString("") { it.value }
        return property.copy(header = removed + added)
    }
    // A TYPE change in 3.0 must restate preference inside the new TYPE list. Preference comes from
    // the new field if it changed, otherwise from whether the source already said TYPE=pref or
    // PREF=1.
    if (typeChanged) {
        val preferred = if (prefChanged) ";PREF=1" in new
        else vCardParameters(property.header).any { (key, value) ->
            (key == "TYPE" && value.split(',').any { it.equals("pref", true) }) ||
                (key == "PREF" && value == "1")
        }
        // Every TYPE/PREF parameter is replaced by one list. For example, "TEL;TYPE=work,pref"
        // edited to HOME gives "TEL;TYPE=HOME,PREF".
        val types = nativeParameter.findAll(new)
            .filter { it.groupValues[1] == "TYPE" }
            .flatMap { it.groupValues[2].split(',') }
            .toList() + if (preferred) listOf("PREF") else emptyList()
        return property.copy(
            header = nativeParameter.replace(property.header, "") +
                if (types.isEmpty()) "" else ";TYPE=${types.joinToString(",")}",
        )
    }
    // When only preference changed, the source's own TYPE values are kept with any pref entry
    // removed, and a lowercase pref is re-added only when the new field has PREF=1.
    if (!prefChanged) return property
    val types = vCardParameters(property.header)
        .filter { it.first == "TYPE" }
        .flatMap { it.second.split(',') }
        .filterNot { it.equals("pref", true) }
        .toList() + if (";PREF=1" in new) listOf("pref") else emptyList()
    // The header is rebuilt from its name part, the remaining parameter segments in their order,
    // and one TYPE segment, which is omitted when no types remain.
    val parameters = vCardParameterSegments(property.header).filterNot { parameter ->
        parameter.substringBefore('=').uppercase(Locale.ROOT) in setOf("TYPE", "PREF")
    }
    return property.copy(
        header = (listOf(property.header.substringBefore(';')) + parameters +
            if (types.isEmpty()) emptyList() else listOf("TYPE=${types.joinToString(",")}")).joinToString(";"),
    )
}

/**
 * Keeps only the canonical TYPE part of a header, so headers differing only in PREF, case or TYPE
 * order compare equal; it is used for every field kind.
 */
private fun postalType(header: String): String =
    nativeParameter.findAll(canonicalNativeParameters(header)).filter {
        it.groupValues[1].equals("TYPE", true)
    }.joinToString("") { it.value }

/**
 * TEL parts lose a tel: prefix of any case. Dates become parseContactDate's androidValue when
 * parsing succeeds and stay raw otherwise.
 */
private fun nativeValues(field: VCardContactField): List<List<String>> = when (field.kind) {
    VCardContactFieldKind.TEL -> field.values.map { parts ->
        parts.map { if (it.startsWith("tel:", true)) it.drop(4) else it }
    }
    VCardContactFieldKind.BDAY, VCardContactFieldKind.ANNIVERSARY ->
        field.values.map { parts -> parts.map { parseContactDate(it)?.androidValue ?: it } }
    else -> field.values
}

/**
 * Two fields have equal signatures only when their canonical TYPE/PREF parameters and all
 * normalised value lists agree.
 */
private fun nativeSignature(field: VCardContactField): String {
    val values = nativeValues(field).map { CollectionFields.encode(*it.toTypedArray()) }
    return CollectionFields.encode(nativeParameters(field), *values.toTypedArray())
}

/**
 * Pairs each projected field of one kind with the source field it came from, or null when it has
 * none. The whole result is null when the pairing cannot be built.
 */
private fun projectedSourceFields(
    source: VCardDocument,
    kind: VCardContactFieldKind,
): List<Pair<VCardContactField?, VCardContactField>>? {
    val sourceFields = source.contactFields.filter { it.kind == kind }
    // Dates and addresses use the import projection, which records a source index for each
    // projected field. A thrown projection, or a date count different from the recorded indices,
    // yields null.
    if (kind in setOf(VCardContactFieldKind.BDAY, VCardContactFieldKind.ANNIVERSARY)) {
        val imported = runCatching { davDeviceContactImportProjection(source) }.getOrNull()
            ?: return null
        val projected = imported.card.contactFields
            .filter { it.kind in setOf(VCardContactFieldKind.BDAY, VCardContactFieldKind.ANNIVERSARY) }
        if (projected.size != imported.dateSourceIndices.size) return null
        return projected.zip(imported.dateSourceIndices)
            .filter { (field, _) -> field.kind == kind }
            .map { (field, sourceIndex) ->
                sourceFields.singleOrNull { it.index == sourceIndex } to field
            }
    }
    if (kind == VCardContactFieldKind.ADR) {
        val imported = runCatching { davDeviceContactImportProjection(source) }.getOrNull()
            ?: return null
        val projected = imported.card.contactFields.filter { it.kind == kind }
        // Address i of the projection is paired through postalSourceIndices[i].
        return projected.mapIndexed { index, field ->
            sourceFields.singleOrNull { it.index == imported.postalSourceIndices[index] } to field
        }
    }
    // Other kinds are zipped by position against the Android copy card and are accepted only when
    // both lists have the same length.
    val projected = source.linkedAndroidTransferCard().androidCopyCard().contactFields
        .filter { it.kind == kind }
    if (sourceFields.size != projected.size) return null
    return sourceFields.zip(projected)
}

/**
 * Finds the source field behind a device field, where a unique signature match wins and several
 * equal addresses are separated by formatted label. With no signature match, a lone projected
 * field is accepted only when baseline also holds exactly one field.
 */
private fun sourceField(
    source: VCardDocument,
    old: VCardContactField,
    baseline: List<VCardContactField>,
    formatted: String? = null,
): VCardContactField? {
    val projected = projectedSourceFields(source, old.kind) ?: return null
    val signature = nativeSignature(old)
    val exact = projected.filter { nativeSignature(it.second) == signature }
    if (exact.size == 1) return exact.single().first
    // Several identical addresses can only be told apart by their formatted label.
    if (exact.size > 1 && old.kind == VCardContactFieldKind.ADR && formatted != null) {
        val imported = davDeviceContactImportProjection(source)
        val postals = imported.card.contactFields.filter { it.kind == VCardContactFieldKind.ADR }
        // If any candidate address has no label, the choice is ambiguous, so null is returned.
        if (exact.any { imported.postalLabels[postals.indexOf(it.second)] == null }) return null
        return exact.filter { imported.postalLabels[postals.indexOf(it.second)] == formatted }
            .singleOrNull()?.first
    }
    // Several identical non-address fields cannot be told apart.
    if (exact.isNotEmpty()) return null
    return projected.singleOrNull()?.first?.takeIf { baseline.size == 1 }
}

/**
 * Treats the photo as changed whenever the two projections' photo values differ.
 */
fun mergeDavDeviceContactProjection(
    source: VCardDocument,
    before: DavDeviceContactProjection,
    current: DavDeviceContactProjection,
): VCardDocument? = mergeDavDeviceContactProjection(
    source,
    before,
    current,
    photoChanged = before.photo != current.photo,
)

fun mergeDavDeviceContactProjection(
    source: VCardDocument,
    before: DavDeviceContactProjection,
    current: DavDeviceContactProjection,
    photoChanged: Boolean,
    allowUnprojectedDateReplacement: Boolean = false,
): VCardDocument? {
    // A mismatched binding or raw contact throws instead of returning null.
    require(before.bindingId == current.bindingId && before.rawId == current.rawId)
    before.candidate()
    current.candidate()
    // Differing opaqueDigest values stop the merge before any field is compared.
    if (before.opaqueDigest != current.opaqueDigest) return null

    val oldFields = before.card.contactFields
    val newFields = current.card.contactFields
    val replacements = mutableMapOf<Int, VCardProperty?>()
    val additions = mutableListOf<VCardProperty>()
    val originalProperties = source.properties
    val kinds = (oldFields.map { it.kind } + newFields.map { it.kind }).distinct()
    for (kind in kinds) {
        val kindOld = oldFields.filter { it.kind == kind }
        val old = kindOld.toMutableList()
        val new = newFields.filter { it.kind == kind }.toMutableList()
        // Unchanged fields are dropped first, then pairs are matched by values, then by parameters.
        for (field in old.toList()) {
            // Each old field consumes at most one identical new field. So two equal old numbers
            // against one equal new number leave one old number to be treated as removed.
            val index = new.indexOfFirst { nativeSignature(it) == nativeSignature(field) }
            if (index >= 0) {
                old.remove(field)
                new.removeAt(index)
            }
        }
        val edits = mutableListOf<Pair<VCardContactField?, VCardContactField?>>()
        for (field in old.toList()) {
            val matches = new.filter { nativeValues(it) == nativeValues(field) }
            // Pairing by values requires the value to be unique among the remaining old fields and
            // to match exactly one new field, so a change from TYPE=work to TYPE=cell on the same
            // number becomes one edit.
            if (old.count { nativeValues(it) == nativeValues(field) } == 1 && matches.size == 1) {
                old.remove(field)
                new.remove(matches.single())
                edits += field to matches.single()
            }
        }
        for (field in old.toList()) {
            val matches = new.filter { nativeParameters(it) == nativeParameters(field) }
            // The same rule applied to parameters catches value edits, such as a changed number
            // under an unchanged TYPE.
            if (old.count { nativeParameters(it) == nativeParameters(field) } == 1 && matches.size == 1) {
                old.remove(field)
                new.remove(matches.single())
                edits += field to matches.single()
            }
        }
        // A single leftover on each side is treated as an edit, while several leftovers on both
        // sides cannot be paired. Leftovers on one side only become plain removals or additions.
        if (old.size == 1 && new.size == 1) edits += old.removeAt(0) to new.removeAt(0)
        if (old.isNotEmpty() && new.isNotEmpty()) return null
        edits += old.map { it to null } + new.map { null to it }
        for ((previous, next) in edits) {
            val targetField = previous?.let {
                // The before postal whose ordinal equals this field's position among the old
                // addresses supplies the label used to separate identical addresses.
                val formatted = if (kind == VCardContactFieldKind.ADR)
                    before.postals.singleOrNull { postal -> postal.ordinal == kindOld.indexOf(it) }?.formatted
                else null
                sourceField(source, it, kindOld, formatted)
            }
            // An untraceable device field fails the merge while the source still has that kind.
            // When the source has none of that kind, a removal is dropped and a new value is
            // appended.
            if (previous != null && targetField == null && source.contactFields.any { it.kind == kind }) return null
            if (targetField == null) {
                // A new date is never appended next to an existing one of the same kind. With
                // allowUnprojectedDateReplacement it overwrites the single such source field,
                // provided that field has an index and has not already been replaced.
                if (next != null && kind in setOf(VCardContactFieldKind.BDAY, VCardContactFieldKind.ANNIVERSARY) &&
                    source.contactFields.any { it.kind == kind }
                ) {
                    if (!allowUnprojectedDateReplacement) return null
                    val original = source.contactFields.singleOrNull { it.kind == kind } ?: return null
                    val index = original.index ?: return null
                    if (replacements.containsKey(index)) return null
                    replacements[index] = encodeNativeField(source, next)
                } else if (next != null) {
                    additions += encodeNativeField(source, next)
                }
                continue
            }
            // targetField is only non-null when previous is, so previous is non-null from here on.
            val index = requireNotNull(targetField.index)
            // Two edits resolving to the same source property would overwrite each other, so the
            // merge fails instead.
            if (replacements.containsKey(index)) return null
            val original = originalProperties[index]
            if (next == null) {
                // Components beyond what Android shows must be empty before the field may be removed.
                val removedValues = when (kind) {
                    VCardContactFieldKind.N -> 5
                    VCardContactFieldKind.ORG -> 2
                    VCardContactFieldKind.ADR -> 7
                    else -> Int.MAX_VALUE
                }
                // Int.MAX_VALUE drops every component, so other kinds can always be removed,
                // whereas an N with a non-blank sixth component blocks removal.
                if (targetField.values.drop(removedValues).any { parts -> parts.any { it.isNotBlank() } }) return null
                // A 3.0 N is emptied rather than deleted, and every other removal is stored as a
                // null replacement.
                replacements[index] = when {
                    kind == VCardContactFieldKind.N && source.values("VERSION").single() == "3.0" ->
                        original.copy(value = ";;;;")
                    else -> null
                }
                continue
            }
            val androidValueCount = when (kind) {
                VCardContactFieldKind.N -> 5
                VCardContactFieldKind.ADR -> 7
                else -> 0
            }
            // An N or ADR with more than 5 or 7 components goes through
            // projectExtendedAndroidField and withAndroidComponentChanges, which keeps the extra
            // components; any multi-part new component aborts the merge. Other fields are written
            // into a copy of the source and read back at the same index.
            var property = if (androidValueCount > 0 &&
                VCardDocument.splitComponents(original.value).size > androidValueCount
            ) {
                val projected = projectExtendedAndroidField(original)
                val oldValues = VCardDocument.splitComponents(projected.value)
                val newValues = nativeValues(next).map { parts ->
                    VCardDocument.escape(parts.singleOrNull() ?: return null)
                }
                withAndroidComponentChanges(original, oldValues, newValues) ?: return null
            } else source.withContactFields(source.displayName, listOf(
                targetField.copy(
                    values = if (kind == VCardContactFieldKind.ORG && targetField.values.size > 2) {
                        // An ORG with more than two units is edited only if its first two match
                        // the previous device values, and its extra units then follow the new
                        // ones.
                        if (nativeValues(targetField).take(2) != previous?.let(::nativeValues)) return null
                        next.values + targetField.values.drop(2)
                    }
                    else if (kind == VCardContactFieldKind.TEL && original.value.startsWith("tel:", true)) {
                        // A source number written as a tel: URI keeps that form, so "123" is
                        // written back as "tel:123".
                        next.values.map { parts ->
                            parts.map { if (it.startsWith("tel:", true)) it else "tel:$it" }
                        }
                    }
                    else next.values,
                 ),
            )).properties[index]
            // Parameter changes are applied to the re-encoded property, so they act on its final
            // header.
            if (previous?.let(::nativeParameters) != nativeParameters(next)) {
                requireNotNull(previous)
                property = withNativeParameterChanges(property, source, previous, next)
            }
            replacements[index] = property
        }
    }

    // Every replacement index refers to the unedited source, which is why all edits are applied in
    // this one call.
    var result = source.withPropertyEdits(replacements, additions)
    if (before.card.displayName != current.card.displayName) {
        // A new display name is written only when the source has exactly one FN.
        if (source.values("FN").size != 1) return null
        result = result.withDisplayName(current.card.displayName)
    }
    if (photoChanged) {
        // A photo change is refused when the photo action for the source is KEEP.
        if (davDeviceContactPhotoAction(source) == DavDeviceContactPhotoAction.KEEP) return null
        result = result.withPhoto(current.photo)
    }
    return mergeNativePostalLabels(source, result, before, current)
}

// Encodes a field in a throwaway card of the source's version, then appends the source-style parameters.
private fun encodeNativeField(source: VCardDocument, field: VCardContactField): VCardProperty {
    // The scratch card only supplies encoding for the source's version, and only the created
    // property is returned.
    val scratch = VCardDocument("BEGIN:VCARD\r\nVERSION:${source.values("VERSION").single()}\r\nUID:scratch\r\nFN:scratch\r\nEND:VCARD\r\n")
        .withContactFields("scratch", listOf(field.copy(index = null)))
    val created = scratch.contactFields.single { it.kind == field.kind }
    val property = scratch.properties[requireNotNull(created.index)]
    // The source-style parameters, with 3.0 preference folded into TYPE, are appended to the
    // header produced by the scratch encoding.
    return property.copy(header = property.header + sourceNativeParameters(field, source))
}

/**
 * Applies formatted-label changes by matching postal rows by rowId across both projections, and
 * resolves each row to its ADR field by ordinal; an out-of-range ordinal yields null.
 */
private fun mergeNativePostalLabels(
    original: VCardDocument,
    initial: VCardDocument,
    before: DavDeviceContactProjection,
    current: DavDeviceContactProjection,
): VCardDocument? {
    var result = initial
    val oldFields = before.card.contactFields.filter { it.kind == VCardContactFieldKind.ADR }
    val newFields = current.card.contactFields.filter { it.kind == VCardContactFieldKind.ADR }
    val rowIds = (before.postals.map { it.rowId } + current.postals.map { it.rowId }).distinct()
    for (rowId in rowIds) {
        val old = before.postals.singleOrNull { it.rowId == rowId }
        val new = current.postals.singleOrNull { it.rowId == rowId }
        val oldField = old?.let { oldFields.getOrNull(it.ordinal) ?: return null }
        val newField = new?.let { newFields.getOrNull(it.ordinal) ?: return null }
        // A row whose label and address are both unchanged needs no work.
        if (old?.formatted == new?.formatted &&
            oldField?.let(::nativeSignature) == newField?.let(::nativeSignature)
        ) continue
        // When only the address values changed, the label is left alone, which holds in 4.0 always
        // and in older versions only while TYPE is unchanged, since their LABEL is found by type.
        if (oldField != null && newField != null && old?.formatted == new?.formatted &&
            (original.values("VERSION").single() == "4.0" ||
                postalType(oldField.header) == postalType(newField.header))
        ) continue
        // vCard 4.0 keeps the label as a LABEL parameter on the ADR property itself.
        if (original.values("VERSION").single() == "4.0") {
            // A deleted address needs no label work. The property is looked up in the merged
            // result, so its index points at the already edited ADR.
            val changed = newField?.let {
                sourceField(result, it, newFields, old?.formatted) ?: return null
            } ?: continue
            val index = requireNotNull(changed.index)
            val property = result.properties[index]
            // Caret-encodes the parameter value.
            val label = new?.formatted?.takeIf(String::isNotEmpty)
                ?.replace("^", "^^")?.replace("\"", "^'")
                ?.replace("\r\n", "\n")?.replace("\r", "\n")?.replace("\n", "^n")
            // ^ is doubled before the other escapes so none of them is doubled again; any line
            // break becomes ^n, and an empty label leaves no LABEL parameter.
            val cleaned = postalLabel.replace(property.header, "")
            val edited = property.copy(header = cleaned + if (label == null) "" else ";LABEL=\"$label\"")
            result = result.withPropertyEdits(mapOf(index to edited))
            continue
        }
        // Older versions store the label as a separate LABEL property matched by type and group.
        val oldType = postalType(oldField?.let(::nativeParameters) ?: newField?.let(::nativeParameters) ?: "")
        val sourceField = oldField?.let { sourceField(original, it, oldFields, old?.formatted) }
        // The group prefix, such as "item1" from "item1.ADR;TYPE=HOME", narrows the LABEL search,
        // and an ungrouped ADR gives "" and no group filter.
        val grouping = sourceField?.header?.substringBefore(';')?.substringBeforeLast('.', "") ?: ""
        val syntax = runCatching { davDeviceContactTextProjection(original) }.getOrNull() ?: return null
        // Without a source field, a LABEL found by type alone is trusted only while at most one
        // address of the text projection has that type.
        if (oldField != null && sourceField == null &&
            syntax.contactFields.count {
                it.kind == VCardContactFieldKind.ADR && postalType(it.header) == oldType
            } > 1
        ) return null
        // A throwaway ADR header lets postalTypes() compare types in the same form as the existing
        // LABEL properties.
        val property = VCardProperty("ADR", "ADR$oldType", "")
        val types = property.postalTypes()
        val labels = result.properties.withIndex().filter { (_, existing) ->
            existing.name == "LABEL" && existing.postalTypes() == types &&
                (grouping.isEmpty() || existing.postalGroup().equals(grouping, true))
        }
        if (labels.size > 1) return null
        val newType = newField?.let { postalType(it.header) } ?: ""
        // An existing label keeps its header unless the type changed, in which case its TYPE
        // parameters are swapped for the new type; otherwise a LABEL is created in the same group.
        val labelHeader = labels.singleOrNull()?.value?.header?.let {
            if (oldType == newType) it
            else nativeParameter.replace(it) { parameter ->
                if (parameter.groupValues[1].equals("TYPE", true)) "" else parameter.value
            } + newType
        } ?: ((if (grouping.isEmpty()) "LABEL" else "$grouping.LABEL") + newType)
        // A removed address or an empty label gives null, which becomes the replacement for an
        // existing LABEL; without an existing LABEL, one is added only when there is text.
        val label = new?.formatted?.takeIf { newField != null && it.isNotEmpty() }
            ?.let { VCardProperty("LABEL", labelHeader, VCardDocument.escape(it)) }
        result = if (labels.isEmpty()) label?.let { result.withPropertyEdits(emptyMap(), listOf(it)) } ?: result
        else result.withPropertyEdits(mapOf(labels.single().index to label))
    }
    return result
}
