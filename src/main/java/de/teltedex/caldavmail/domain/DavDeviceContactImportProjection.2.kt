/*
 * Builds the device-import view of a vCard and compares postal data against it. The projection
 * validates the card and pairs each ADR with a postal label, taken either from an ADR LABEL
 * parameter or from a standalone LABEL property. It then strips explicit value types from Android
 * contact dates, drops dates that cannot be projected, rebuilds the card through androidCopyCard
 * and keeps only a few parameters. The postal-key and label-match functions re-run that projection
 * and compare its ADR keys and labels with a native card and its formatted postals; the metadata
 * check combines this with a text match.
 */
package de.teltedex.caldavmail.domain

/**
 * Projects a card the way the device import sees it: ADR labels are resolved onto their
 * addresses and Android date values are normalized. Rejects ambiguous labels.
 */
fun davDeviceContactImportProjection(original: VCardDocument): DavDeviceContactImportProjection {
    original.validate()
    val postals = original.properties.filter { it.name == "ADR" }
    // Each ADR takes at most one LABEL parameter, caret-decoded, and labels stays index-aligned
    // with postals; synthesized addresses later append their labels.
    val labels = postals.map { address ->
        address.header.vCardParameters().filter { it.first == "LABEL" }.let {
            if (it.size > 1) throw IllegalArgumentException("contacts.device_label_ambiguous")
            it.singleOrNull()?.second?.decodePostalLabel()
        }
    }.toMutableList()
    val extraPostals = mutableListOf<VCardProperty>()
    for (label in original.properties.filter { it.name == "LABEL" }) {
        // A LABEL with a group prefix matches ADRs with the same group (item1.LABEL pairs with
        // ITEM1.ADR); without one, it matches on equal sorted TYPE lists.
        val matches = postals.indices.filter { index ->
            label.postalGroup().let { group ->
                if (group.isNotEmpty()) postals[index].postalGroup() == group
                else postals[index].postalTypes() == label.postalTypes()
            }
        }
        if (matches.size > 1) {
            throw IllegalArgumentException("contacts.device_label_ambiguous")
        } else if (matches.isEmpty()) {
            // Only a version 3.0 card can turn an unmatched LABEL into a new address; on other
            // versions the empty value trips the blank check.
            val value = if (original.values("VERSION").single() == "3.0")
                VCardDocument.unescape(label.value) else ""
            if (value.isBlank()) throw IllegalArgumentException("contacts.device_label_ambiguous")
            // Keeps the header from its first semicolon on, so LABEL;TYPE=home yields the header
            // ADR;TYPE=home.
            val typePrefix = label.header.indexOf(';').let {
                label.header.substring(if (it >= 0) it else label.header.length)
            }
            extraPostals += VCardProperty(
                "ADR", "ADR$typePrefix",
                ";;${VCardDocument.escape(value)};;;;",
            )
            labels += value
        } else {
            val index = matches.single()
            // A second label for one ADR, or a LABEL whose types differ from that ADR's, is
            // rejected instead of merged.
            if (labels[index] != null || (label.postalTypes().isNotEmpty()
                    && label.postalTypes() != postals[index].postalTypes())) {
                throw IllegalArgumentException("contacts.device_label_ambiguous")
            }
            labels[index] = VCardDocument.unescape(label.value)
        }
    }
    // Labels are read by position, so canonical ADRs must follow source order, with synthesized
    // ones last.
    var postalOrdinal = 0
    val datedProperties = original.properties.map { it.forDeviceDateImport() }
    val representable = datedProperties.filterNot { isUnprojectableAndroidDate(it) }
    // The card is re-parsed only when date handling changed or removed some property.
    val datedOriginal = if (representable == original.properties) original else VCardDocument(
        representable.joinToString("\r\n", postfix = "\r\n") {
            "${it.header}:${it.value}"
        },
    ).validate()
    val canonicalProperties = androidCopyCard(datedOriginal).properties
        .flatMap { property ->
            if (property.name == "END") extraPostals.map { it.forAndroidCopy() } + property
            else listOf(property)
        }
    val canonicalized = canonicalProperties.map { property ->
        val projected = projectExtendedAndroidField(property)
        // Only VALUE, PREF, TYPE, ENCODING and CHARSET survive; VALUE=text is dropped except on
        // BDAY, ANNIVERSARY and X-ANNIVERSARY, and VALUE=uri is dropped on URL.
        val parameters = projected.header.vCardParameters().filter { (name, value) ->
            when (name) {
                "VALUE" -> !(value.equals("text", true)
                    && projected.name !in setOf("BDAY", "ANNIVERSARY", "X-ANNIVERSARY"))
                    && !(value.equals("uri", true) && projected.name == "URL")
                "PREF", "TYPE", "ENCODING", "CHARSET" -> true
                else -> false
            }
        }
        var value = projected.value
        if (projected.name == "ADR") {
            val label = labels[postalOrdinal]
            // An all-blank ADR carries its label in the third component, so "Main St 1" becomes
            // ";;Main St 1;;;;".
            if (VCardDocument.splitComponents(value).all { it.isBlank() }
                && !label.isNullOrEmpty()) {
                value = ";;${VCardDocument.escape(label)};;;;"
            }
            postalOrdinal += 1
        }
        projected.copy(
            header = projected.name + parameters.joinToString("") { ";${it.first}=${it.second}" },
            value = value,
        )
    }
    // Every label must have consumed exactly one canonical ADR.
    require(postalOrdinal == labels.size)
    val card = VCardDocument(canonicalized.joinToString("\r\n", postfix = "\r\n") {
        "${it.header}:${it.value}"
    }).validate()
    if (card.linkedDeviceFields() == null) {
        throw IllegalArgumentException("contacts.unsupported_device_fields")
    }
    // Empty labels become null; the index list gives each source ADR's position, then null for
    // each synthesized address; the last list holds the positions of dates kept as Android dates.
    return DavDeviceContactImportProjection(
        card, labels.map { it?.takeIf(String::isNotEmpty) },
        original.properties.mapIndexedNotNull { index, property ->
            index.takeIf { property.name == "ADR" }
        } + List(extraPostals.size) { null },
        datedProperties.mapIndexedNotNull { index, property ->
            index.takeIf { androidDateKind(property) != null
                && !isUnprojectableAndroidDate(property) }
        },
    )
}

/** Returns one device postal key per ADR in the card. */
fun davDeviceContactPostalKeys(card: VCardDocument): List<String> =
    card.properties.filter { it.name == "ADR" }.map { property ->
        val fields = VCardDocument(
            "BEGIN:VCARD\r\nVERSION:4.0\r\nUID:postal\r\nFN:postal\r\n"
                + "${property.header}:${property.value}\r\nEND:VCARD\r\n",
        ).linkedDeviceFields()
            ?: throw IllegalArgumentException("contacts.unsupported_device_fields")
        fields.singleOrNull { it.startsWith("ADR ") } ?: error("contacts.unsupported_device_fields")
    }

/** True when the postal keys and labels of native match those projected from source. */
fun davDeviceContactPostalLabelsMatch(
    source: VCardDocument,
    native: VCardDocument,
    postals: List<DavDeviceContactPostal>,
    requireAbsent: Boolean = false,
): Boolean {
    val projection = davDeviceContactImportProjection(source)
    val expected = davDeviceContactPostalKeys(projection.card).zip(projection.postalLabels)
    val actualKeys = davDeviceContactPostalKeys(native)
    // Ordinals must be exactly 0 through the native ADR count minus one, each once.
    if (postals.map { it.ordinal }.sorted() != actualKeys.indices.toList()) return false
    val actual = actualKeys.mapIndexed { index, key ->
        key to postals.single { it.ordinal == index }.formatted
    }.toMutableList()
    // Labelled expectations match first, so an unlabelled one cannot take a postal a labelled one
    // needs; removing each match pairs duplicates one-to-one.
    for ((key, label) in expected.sortedBy { it.second == null }) {
        val index = actual.indexOfFirst {
            it.first == key && when (label) {
                // An unlabelled expectation accepts any formatted text unless requireAbsent
                // demands none.
                null -> !requireAbsent || it.second.isNullOrEmpty()
                else -> it.second == label
            }
        }
        if (index < 0) return false
        actual.removeAt(index)
    }
    // Leftover native postals mean the native card has extra addresses.
    return actual.isEmpty()
}

/** True when source matches the baseline's text projection and its postal labels. */
fun davDeviceContactMetadataOnlyMatches(
    source: VCardDocument,
    baseline: DavDeviceContactBaseline,
): Boolean =
    davDeviceContactAckTextMatches(
        source,
        baseline.textProjection(),
        baseline.postals,
    ) && davDeviceContactPostalLabelsMatch(
        source,
        baseline.textProjection(),
        baseline.postals,
        requireAbsent = true,
    )

/** Drops VALUE=date or VALUE=date-and-or-time from Android contact dates. */
private fun VCardProperty.forDeviceDateImport(): VCardProperty {
    if (!hasAndroidContactDateValue(this)) return this
    val valueType = header.vCardParameters().filter { it.first == "VALUE" }.singleOrNull()?.second
    // The VALUE lookup is case-sensitive but the removal is not; for a date property,
    // NAME;VALUE=date;TYPE=x becomes NAME;TYPE=x.
    if (valueType?.lowercase() !in setOf("date", "date-and-or-time")) return this
    return copy(
        header = (listOf(header.substringBefore(';')) + header.vCardParameterSegments()
            .filterNot { it.substringBefore('=').equals("VALUE", true) }).joinToString(";"),
    )
}

/**
 * The group is the text before the name's last dot, lower-cased: "Item1.ADR" gives "item1", and a
 * name without a dot gives "".
 */
fun VCardProperty.postalGroup(): String =
    header.substringBefore(';').substringBeforeLast('.', "").lowercase()

/** Sorted lower-case TYPE values, without pref. */
fun VCardProperty.postalTypes(): List<String> =
    header.vCardParameters().filter { it.first == "TYPE" }
        .flatMap { it.second.lowercase().split(',') }
        .filterNot { it == "pref" }
        .sorted()

/** Decodes caret escapes: `^'` is a literal quote, `^^` a literal caret and `^n` a newline;
 *  other carets are untouched. */
private fun String.decodePostalLabel(): String = buildString {
    var index = 0
    while (index < this@decodePostalLabel.length) {
        val c = this@decodePostalLabel[index]
        // A caret in the last position is copied unchanged.
        if (c != '^' || index + 1 >= this@decodePostalLabel.length) {
            append(c)
        } else {
            when (this@decodePostalLabel[index + 1]) {
                '\'' -> { append('"'); index += 1 }
                '^' -> { append('^'); index += 1 }
                'n' -> { append('\n'); index += 1 }
                else -> append(c)
            }
        }
        // Escape branches already stepped over their second character, so this advances past the
        // pair.
        index += 1
    }
}.let { VCardDocument.unescape(it) }.replace("\r\n", "\n").replace('\r', '\n')
