/*
 * Parses, checks and edits one vCard 3.0 or 4.0 contact held as raw text, returning a new document
 * when something changes instead of mutating this one. Reading goes through unfold, which joins
 * folded continuation lines into logical lines that properties splits at the first unquoted colon.
 * The editors work on physicalGroups instead, which keeps each property's original folding so
 * untouched lines are written back as they were apart from the line ending. Both helpers group
 * lines the same way, so the i-th property and the i-th physical group describe the same line
 * whenever every logical line has a colon, and each index-based editor checks that alignment
 * first. New lines go just above the last group, END:VCARD, and most editors finish with
 * validate(); contactFields turns supported properties into VCardContactField values that
 * withContactFields and encodeContactField write back.
 */
package de.teltedex.caldavmail.domain

/**
 * Holds only the raw text; properties, uid, displayName and contactFields are recomputed from it
 * on every access, so code that needs one of them several times reads it once into a local.
 * Data-class equality compares the raw text, so two documents that differ only in folding or line
 * endings are not equal.
 */
data class VCardDocument(val raw: String) {
    /**
     * Each logical line becomes one property: the header is everything before the first colon
     * outside double quotes, and name is the header's first segment with any group prefix up to
     * the last dot removed and uppercased, so item1.email;TYPE=work:x gives name EMAIL. The value
     * stays escaped as written. Lines without such a colon are skipped, which is what can make
     * this list shorter than physicalGroups.
     */
    val properties: List<VCardProperty>
        get() = unfold(raw).mapNotNull { line ->
            val separator = delimiter(line, ':')
            if (separator < 0) return@mapNotNull null
            val header = line.substring(0, separator)
            VCardProperty(
                name = header.substringBefore(';').substringAfterLast('.').uppercase(),
                header = header,
                value = line.substring(separator + 1),
            )
        }

    /**
     * Empty when there is no UID property; only the first UID is read here, while validate
     * additionally demands exactly one.
     */
    val uid: String get() = values("UID").firstOrNull().orEmpty()

    // Returns the import fingerprint when the trailing UID line was derived from the card's own content.
    internal fun generatedImportFingerprint(): String? {
        // Quick pre-check; the generated UID line can never be the very first line.
        if ("\nUID:urn:uuid:" !in raw) return null
        val lines = raw.trimEnd('\r', '\n').lines()
        // After trailing line breaks are trimmed the last line is taken as END:VCARD, so the
        // generated UID is looked for directly above it.
        val uidLine = lines.getOrNull(lines.lastIndex - 1) ?: return null
        if (!uidLine.startsWith("UID:urn:uuid:")) return null
        // Rebuilds the card without that UID line, using CRLF endings and a trailing CRLF; the
        // line counts as generated only when importedVCardUid of this text reproduces the UID
        // value exactly.
        val original = (lines.dropLast(2) + lines.last()).joinToString("\r\n", postfix = "\r\n")
        if (uidLine.removePrefix("UID:") != importedVCardUid(original)) return null
        // The fingerprint is computed over the unfolded form, so it does not depend on how the
        // card's lines were folded.
        return importedVCardUid(unfold(original).joinToString("\r\n", postfix = "\r\n"))
    }

    val displayName: String
        get() = displayName(properties)

    /**
     * Falls back from FN to N when FN is missing or blank: N is unescaped, every semicolon turned
     * into a space and the result trimmed, so N:Doe;John;;; yields "Doe John". Because unescaping
     * comes first, an escaped semicolon inside a component also becomes a space.
     */
    private fun displayName(properties: List<VCardProperty>): String {
        val formatted = properties.firstOrNull { it.name == "FN" }?.value?.let(Companion::unescape)
            .orEmpty()
        if (formatted.isNotBlank()) return formatted
        return properties.firstOrNull { it.name == "N" }?.value
            ?.let { unescape(it).replace(';', ' ') }
            .orEmpty()
            .trim()
    }

    /**
     * Property names are stored uppercased, so uppercasing the argument makes the lookup
     * case-insensitive; values come back unescaped in document order.
     */
    fun values(name: String): List<String> =
        properties.filter { it.name == name.uppercase() }.map { property -> unescape(property.value) }

    internal fun contactSearchData(): ContactSearchData {
        // Read once because the properties getter reparses raw on every access.
        val properties = properties
        val displayName = displayName(properties)
        // names collects FN, every comma-separated value of every N component and each NICKNAME
        // entry, all unescaped; empty components such as those in N:Doe;;;; stay in the list as
        // empty strings.
        return ContactSearchData(
            displayName = displayName,
            names = properties.flatMap { property ->
                when (property.name) {
                    "FN" -> listOf(unescape(property.value))
                    "N" -> splitComponents(property.value)
                        .flatMap { component -> splitComponents(component, ',') }
                        .map(Companion::unescape)
                    "NICKNAME" -> decodeTextList(property.value)
                    else -> emptyList()
                }
            },
            emails = properties.filter { it.name == "EMAIL" }
                .map { property -> unescape(property.value) },
        )
    }

    /**
     * Checks run on the unfolded text in a fixed order and stop at the first failure with an
     * IllegalArgumentException carrying a user-facing message: at most 4,000,000 characters,
     * BEGIN:VCARD first and END:VCARD last with exactly one of each, exactly one VERSION of 3.0 or
     * 4.0, exactly one non-blank UID, a non-blank display name, and a named header before a colon
     * on every line. Returns the same instance so constructors can chain it.
     */
    fun validate(): VCardDocument {
        require(raw.length <= 4_000_000) { "vCard ist zu groß." }
        val lines = unfold(raw)
        require(lines.firstOrNull()?.uppercase() == "BEGIN:VCARD" &&
            lines.lastOrNull()?.uppercase() == "END:VCARD"
        ) { "Ungültige vCard." }
        require(lines.count { it.equals("BEGIN:VCARD", true) } == 1 &&
            lines.count { it.equals("END:VCARD", true) } == 1
        ) { "Genau ein Kontakt ist erforderlich." }
        require(values("VERSION").singleOrNull() in setOf("3.0", "4.0")) {
            "Unterstützt werden vCard 3.0 und 4.0."
        }
        require(uid.isNotBlank() && properties.count { it.name == "UID" } == 1) {
            "Eine eindeutige UID ist erforderlich."
        }
        require(displayName.isNotBlank()) { "Der Kontaktname fehlt." }
        // The separator must sit after index 0, not merely exist, so a line starting with a colon
        // is rejected as having no name; this also catches lines that properties silently skipped.
        require(lines.all { delimiter(it, ':') > 0 }) { "Ungültige vCard-Zeile." }
        return this
    }

    /**
     * Passes no field edits, so only the FN line changes, or one is added above END:VCARD when
     * absent; an unchanged name returns this.
     */
    fun withDisplayName(name: String): VCardDocument = withContactFields(name, emptyList())

    /**
     * A null source removes every PHOTO line. Otherwise the source must pass validateContactPhoto;
     * 3.0 cards get the payload after the first comma with ENCODING=b and a TYPE taken from the
     * data URI, so data:image/png;base64,AAAA becomes PHOTO;ENCODING=b;TYPE=PNG:AAAA, while 4.0
     * cards keep the data URI as the value.
     */
    internal fun withPhoto(source: String?): VCardDocument {
        if (source == null) return replacePhotoLines(emptyList())
        validateContactPhoto(source)
        // single() throws unless there is exactly one VERSION property.
        val encoded = if (values("VERSION").single() == "3.0") {
            val type = source.substringAfter("data:image/").substringBefore(';').uppercase()
            "PHOTO;ENCODING=b;TYPE=$type:${source.substringAfter(',')}"
        } else {
            "PHOTO:$source"
        }
        // Folds the new line into 74-character chunks, so with its leading space each continuation
        // line is 75 characters, the per-line limit the vCard standard recommends for ASCII text.
        // A 200-character line becomes chunks of 74, 74 and 52, joined with the document's own
        // line ending.
        return replacePhotoLines(listOf(encoded.chunked(74).joinToString(if ("\r\n" in raw) "\r\n " else "\n ")))
    }

    /**
     * Carries the previous document's photos over; returns this when previous has none. Across
     * different VERSION values only a single photo can be converted, through contactPhoto and
     * withPhoto, and null is returned when there are several or contactPhoto yields nothing. With
     * the same version each previous PHOTO keeps its header and value, is refolded for this
     * document and replaces any PHOTO lines here.
     */
    internal fun keepPhotosFrom(previous: VCardDocument): VCardDocument? {
        val previousPhotos = previous.properties.filter { it.name == "PHOTO" }
        if (previousPhotos.isEmpty()) return this
        if (values("VERSION") != previous.values("VERSION")) {
            return contactPhoto(previous)?.takeIf { previousPhotos.size == 1 }?.let(::withPhoto)
        }
        val lineEnding = if ("\r\n" in raw) "\r\n" else "\n"
        return replacePhotoLines(
            previousPhotos.map { photo ->
                "${photo.header}:${photo.value}"
                    .chunked(74)
                    .joinToString(lineEnding + " ")
            },
        )
    }

    /**
     * Copies previous properties whose names are in names to just above END:VCARD, keeping their
     * folding. Returns null when the versions differ or this document already has a property of
     * one of those names, so nothing is duplicated or overwritten; an empty names set returns this
     * unchanged.
     */
    internal fun keepAdditionalPropertiesFrom(
        previous: VCardDocument,
        names: Set<String>,
    ): VCardDocument? {
        if (names.isEmpty()) return this
        if (values("VERSION") != previous.values("VERSION") ||
            properties.any { it.name in names }
        ) {
            return null
        }
        val lineEnding = if ("\r\n" in raw) "\r\n" else "\n"
        val previousProperties = previous.properties
        val previousGroups = previous.physicalGroups(lineEnding)
        // filterIndexed below pairs physical groups with parsed properties by index, which only
        // holds when every line of previous has a colon.
        require(previousProperties.size == previousGroups.size)
        val editedLines = physicalGroups(lineEnding).toMutableList()
        // Taken before insertion so the copied lines land just above the last group, END:VCARD.
        val insertionIndex = editedLines.lastIndex
        editedLines.addAll(
            insertionIndex,
            previousGroups.filterIndexed { index, _ -> previousProperties[index].name in names },
        )
        return VCardDocument(editedLines.joinToString(lineEnding, postfix = lineEnding)).validate()
    }

    /**
     * Edits by property index: a mapped VCardProperty replaces that line, null deletes it, and an
     * entry equal to the current property keeps the original physical lines, folding included.
     * appended properties go above END:VCARD in list order. Replaced and appended lines are
     * written unfolded. Returns this when nothing changed, otherwise a validated new document.
     */
    internal fun withPropertyEdits(
        replacements: Map<Int, VCardProperty?>,
        appended: List<VCardProperty> = emptyList(),
    ): VCardDocument {
        val lineEnding = if ("\r\n" in raw) "\r\n" else "\n"
        val currentProperties = properties
        val physicalGroups = physicalGroups(lineEnding)
        // Indices only mean something when properties and physical groups line up one to one; keys
        // outside the property range are rejected.
        require(currentProperties.size == physicalGroups.size &&
            replacements.keys.all { it in currentProperties.indices }
        )
        val editedLines = physicalGroups.mapIndexedNotNull { index, group ->
            if (index in replacements && replacements[index] != currentProperties[index]) {
                replacements[index]?.serialize()
            } else {
                group
            }
        }.toMutableList()
        val insertionIndex = editedLines.lastIndex
        editedLines.addAll(insertionIndex, appended.map { it.serialize() })
        // Comparing with the untouched groups skips building and validating a new document for an
        // edit that changes nothing.
        if (editedLines == physicalGroups) return this
        return VCardDocument(editedLines.joinToString(lineEnding, postfix = lineEnding)).validate()
    }

    /**
     * Refuses CR and LF, since a raw line break would split the property into separate lines;
     * header and value are written as given, so the value must already be escaped.
     */
    private fun VCardProperty.serialize(): String {
        require('\r' !in header && '\n' !in header && '\r' !in value && '\n' !in value)
        return "$header:$value"
    }

    /**
     * Removes every PHOTO group and inserts replacements, already folded, just above END:VCARD, so
     * new photos move to the end even if the old ones sat elsewhere. Returns this when there is
     * nothing to remove or add.
     */
    private fun replacePhotoLines(replacements: List<String>): VCardDocument {
        val currentProperties = properties
        if (replacements.isEmpty() && currentProperties.none { it.name == "PHOTO" }) return this
        val lineEnding = if ("\r\n" in raw) "\r\n" else "\n"
        val physicalGroups = physicalGroups(lineEnding)
        require(physicalGroups.size == currentProperties.size)
        val editedLines = physicalGroups.filterIndexed { index, _ ->
            currentProperties[index].name != "PHOTO"
        }.toMutableList()
        editedLines.addAll(editedLines.lastIndex, replacements)
        return VCardDocument(editedLines.joinToString(lineEnding, postfix = lineEnding)).validate()
    }

    /**
     * Compares parsed properties in order, headers and still-escaped values included, so folding
     * is ignored but reordered lines or changed parameters count as different.
     */
    internal fun samePropertiesExceptUid(other: VCardDocument): Boolean =
        properties.filterNot { it.name == "UID" } ==
            other.properties.filterNot { it.name == "UID" }

    /**
     * Rewrites the value of every UID line to the escaped new value, keeping its header and group
     * prefix. The text is rebuilt from unfolded lines, so every previously folded line comes out
     * as one long line; an unchanged UID returns this untouched.
     */
    internal fun withUid(value: String): VCardDocument {
        require(value.isNotBlank())
        if (value == uid) return this
        val lineEnding = if ("\r\n" in raw) "\r\n" else "\n"
        return VCardDocument(
            unfold(raw).map { line ->
                val separator = delimiter(line, ':')
                val name = line.substring(0, separator).substringBefore(';').substringAfterLast('.')
                // Case is ignored here because this works on raw lines, not on the uppercased
                // property names.
                if (name.equals("UID", true)) {
                    "${line.substring(0, separator)}:${escape(value)}"
                } else {
                    line
                }
            }.joinToString(lineEnding, postfix = lineEnding),
        ).validate()
    }

    internal fun contactFields(): List<VCardContactField> = contactFields(properties)
    internal val contactFields: List<VCardContactField> get() = contactFields()

    /**
     * Builds one VCardContactField per supported property, carrying the property's index so an
     * edit can be written back to the same line. Properties with an unknown name, an ENCODING
     * parameter, or a value form handled below as unsupported are left out and stay untouched by
     * withContactFields.
     */
    private fun contactFields(properties: List<VCardProperty>): List<VCardContactField> =
        properties.mapIndexedNotNull { index, property ->
            val kind = if (property.name == "X-ANNIVERSARY") {
                VCardContactFieldKind.ANNIVERSARY
            } else {
                VCardContactFieldKind.entries.firstOrNull { kind -> kind.propertyName == property.name }
            } ?: return@mapIndexedNotNull null
            if (encodingParameter.containsMatchIn(property.header)) return@mapIndexedNotNull null
            val field = VCardContactField(kind, index, property.header)
            // GRAMGENDER gets two single-value slots: the raw value, and its LANGUAGE parameter or
            // an empty string.
            if (kind == VCardContactFieldKind.GRAMGENDER) {
                val language = languageParameter(property.header).orEmpty()
                return@mapIndexedNotNull field.copy(values = listOf(listOf(property.value), listOf(language)))
            }
            // A KEY without a text value is offered only in 4.0 and only when its value matches
            // contactUri.
            if (kind == VCardContactFieldKind.KEY && !field.hasTextValue &&
                (properties.any { it.name == "VERSION" && it.value == "3.0" } ||
                    !contactUri.matches(property.value))
            ) {
                return@mapIndexedNotNull null
            }
            // && binds tighter than ||: a media reference is skipped when it declares a VALUE type
            // other than uri, or when it lacks VALUE=uri in 3.0, is inline data: content, or does
            // not match contactUri.
            if (kind.isMediaReference &&
                field.valueType.let { it != null && it != "uri" } ||
                kind.isMediaReference &&
                (
                    properties.any { it.name == "VERSION" && it.value == "3.0" } &&
                        field.valueType != "uri" ||
                        property.value.startsWith("data:", ignoreCase = true) ||
                        !contactUri.matches(property.value)
                    )
            ) {
                return@mapIndexedNotNull null
            }
            // 3.0 writes GEO as latitude;longitude, so it is split into exactly two components
            // whatever the kind's component count.
            val legacyGeo = kind == VCardContactFieldKind.GEO &&
                properties.any { it.name == "VERSION" && it.value == "3.0" }
            val components = if (legacyGeo || kind.components > 1) {
                splitComponents(property.value)
            } else {
                listOf(property.value)
            }
            // ORG keeps all its components, at least kind.components of them, so ORG:A;B;C gives
            // three unless the kind asks for more. Other kinds show their extended components only
            // in 4.0 and only when the value has more than the base count. Missing components are
            // filled with empty strings below.
            val componentCount = if (legacyGeo) {
                2
            } else if (kind == VCardContactFieldKind.ORG) {
                maxOf(kind.components, components.size)
            } else if (components.size > kind.components && kind.extendedComponents > kind.components) {
                if (properties.any { it.name == "VERSION" && it.value == "4.0" }) {
                    kind.extendedComponents
                } else {
                    kind.components
                }
            } else {
                kind.components
            }
            // URI components stay raw, list kinds are split at commas and unescaped, and
            // everything else is unescaped as one string.
            val values = List(componentCount) { offset ->
                val component = components.getOrElse(offset) { "" }
                when {
                    field.isUri -> listOf(component)
                    kind.multipleValues -> decodeTextList(component)
                    else -> listOf(unescape(component))
                }
            }
            field.copy(values = values)
        }

    /**
     * Writes editor output back. The first FN line is replaced when its unescaped value differs
     * from name, or an FN is added above END:VCARD. A field with an index rewrites its line only
     * if its values changed, or for TZ if its edited value type differs from the current one;
     * encodeContactField returning null deletes the line. Fields without an index are added above
     * END:VCARD in order. Unchanged input returns this.
     */
    internal fun withContactFields(name: String, fields: List<VCardContactField>): VCardDocument {
        require(name.isNotBlank())
        val lineEnding = if ("\r\n" in raw) "\r\n" else "\n"
        val physicalGroups = physicalGroups(lineEnding)
        val currentProperties = properties
        require(physicalGroups.size == currentProperties.size) { "Ungültige vCard-Zeile." }
        // Original values are compared with the edited ones so untouched fields keep their
        // original text exactly.
        val originalFields = contactFields(currentProperties).associateBy { it.index }
        // When two fields share an index, the later one wins.
        val editsByIndex = fields.filter { it.index != null }.associateBy { it.index!! }
        val displayNameIndex = currentProperties.indexOfFirst { it.name == "FN" }
        val editedLines = physicalGroups.mapIndexedNotNull { index, group ->
            val property = currentProperties[index]
            val edited = editsByIndex[index]
            when {
                index == displayNameIndex && name != unescape(property.value) ->
                    "${property.header}:${escape(name)}"
                edited != null &&
                    (
                        edited.values != originalFields[index]?.values ||
                            (
                                edited.kind == VCardContactFieldKind.TZ &&
                                    edited.editedTimeZoneValueType != null &&
                                    edited.valueType != contactTimeZoneValueType(
                                        originalFields.getValue(index),
                                        values("VERSION").firstOrNull() == "3.0",
                                    )
                                )
                    ) ->
                    encodeContactField(edited, property, originalFields.getValue(index).values)
                else -> group
            }
        }.toMutableList()
        // maxOf keeps the insert position at 0 for an empty list; otherwise FN goes just above the
        // last line.
        if (displayNameIndex < 0) editedLines.add(maxOf(0, editedLines.lastIndex), "FN:${escape(name)}")
        fields.filter { it.index == null }
            .mapNotNull { field -> encodeContactField(field, null, emptyList()) }
            .forEach { line -> editedLines.add(maxOf(0, editedLines.lastIndex), line) }
        if (editedLines == physicalGroups) return this
        val updated = VCardDocument(editedLines.joinToString(lineEnding, postfix = lineEnding))
        val originalGenders = currentProperties.filter { it.name == "GRAMGENDER" }
        val updatedGenders = updated.properties.filter { it.name == "GRAMGENDER" }
        // Checked only when GRAMGENDER lines changed: two or more must each carry a LANGUAGE
        // parameter, and those languages must differ ignoring case, allowing one gender per
        // language.
        if (updatedGenders != originalGenders) {
            val languages = updatedGenders.map { languageParameter(it.header)?.lowercase() }
            require(
                languages.size < 2 ||
                    (
                        languages.all { !it.isNullOrBlank() } &&
                            languages.distinct().size == languages.size
                        )
            ) { "contacts.grammar_gender_distinct_languages" }
        }
        // A change means a new KIND or MEMBER field with any non-blank value, or an existing one
        // whose values differ from the original.
        val kindOrMembersChanged = fields.any { edited ->
            (edited.kind == VCardContactFieldKind.KIND || edited.kind == VCardContactFieldKind.MEMBER) &&
                if (edited.index == null) edited.values.any { it.any(String::isNotBlank) }
                else edited.values != originalFields[edited.index]?.values
        }
        // At most one KIND, and MEMBER lines are allowed only when that KIND is group, compared
        // ignoring case.
        if (kindOrMembersChanged) {
            val kinds = updated.values("KIND")
            require(kinds.size <= 1) { "contacts.invalid_contact_kind" }
            require(updated.values("MEMBER").isEmpty() || kinds.singleOrNull()
                .equals("group", ignoreCase = true)
            ) { "contacts.members_require_group" }
        }
        return updated
    }

    // Raw lines with their folded continuation lines attached, one entry per property.
    private fun physicalGroups(lineEnding: String): List<String> {
        // Groups lines exactly as unfold does but keeps the leading whitespace of continuation
        // lines and joins them with lineEnding, so a group can be written back unchanged. Empty
        // lines are dropped, and a continuation line with nothing before it starts its own group.
        val groups = mutableListOf<StringBuilder>()
        raw.lineSequence().forEach { line ->
            if ((line.startsWith(' ') || line.startsWith('\t')) && groups.isNotEmpty()) {
                groups.last().append(lineEnding).append(line)
            } else if (line.isNotEmpty()) {
                groups += StringBuilder(line)
            }
        }
        return groups.map(StringBuilder::toString)
    }

    /**
     * Serializes one edited field into a complete property line, or returns null when the line
     * should be removed. property and original describe the line being replaced, or are null and
     * empty for a new field; existing headers are reused wherever the value type allows.
     */
    private fun encodeContactField(
        field: VCardContactField,
        property: VCardProperty?,
        original: List<List<String>>,
    ): String? {
        val kind = field.kind
        // GRAMGENDER: an empty value deletes the line, a new line needs 4.0, and the value must be
        // a token of letters, digits and hyphens with an optional language tag.
        if (kind == VCardContactFieldKind.GRAMGENDER) {
            val value = field.values[0].single().trim()
            if (value.isEmpty()) return null
            require(property != null || values("VERSION").firstOrNull() == "4.0")
            require(value.matches(Regex("""[A-Za-z0-9-]+"""))) {
                "contacts.invalid_grammar_gender"
            }
            val language = field.values[1].single().trim()
            require(language.isEmpty() || language.matches(contactLanguageTag)) {
                "contacts.invalid_language_tag"
            }
            val header = property?.header ?: kind.propertyName
            val currentLanguage = languageParameter(header).orEmpty()
            // Only when the language changed are the LANGUAGE parameters matched by vCardParameter
            // removed and the new one appended; an empty language leaves none.
            val parameterizedHeader = if (currentLanguage == language) {
                header
            } else {
                header.replace(vCardParameter) { matched ->
                    if (matched.groupValues[1].equals("LANGUAGE", true)) {
                        ""
                    } else {
                        matched.value
                    }
                } + if (language.isEmpty()) "" else ";LANGUAGE=$language"
            }
            return "$parameterizedHeader:$value"
        }
        // ORG is structured regardless of its kind's component count.
        val structured = kind.components > 1 || kind == VCardContactFieldKind.ORG
        val components = if (structured) {
            property?.let { splitComponents(it.value) }.orEmpty()
        } else {
            emptyList()
        }
        // An existing N in a 3.0 card is never deleted, even when every component is blank.
        val requiredExistingName =
            kind == VCardContactFieldKind.N && property != null &&
                values("VERSION").firstOrNull() == "3.0"
        // For 4.0 kinds with extended components, the extension is written when the existing value
        // already has more than the base count or a new extension value is non-blank; otherwise
        // only the base count.
        val componentCount = if (kind == VCardContactFieldKind.ORG) {
            field.values.size
        } else if (kind.extendedComponents > kind.components &&
            values("VERSION").firstOrNull() == "4.0"
        ) {
            if (components.size > kind.components || field.values.drop(kind.components).any { values ->
                    values.any(String::isNotBlank)
                }
            ) {
                kind.extendedComponents
            } else {
                kind.components
            }
        } else {
            kind.components
        }
        // Existing components beyond componentCount are re-appended so trailing data survives an
        // edit.
        val extraComponents =
            if (kind == VCardContactFieldKind.ORG) {
                emptyList()
            } else {
                components.drop(componentCount)
            }
        // All-blank values with no extra components to keep delete the line.
        if (!requiredExistingName &&
            field.values.all { values -> values.all(String::isBlank) } &&
            extraComponents.all(String::isBlank)
        ) {
            return null
        }
        // Dates: a 3.0 card cannot gain a new 4.0-only date property, ANNIVERSARY becomes
        // X-ANNIVERSARY in 3.0, and new text values get VALUE=text. Text is escaped, DEATHDATE
        // goes through encodeVCardContactDate, and other dates through encodeContactDateEdit with
        // the previous value and the version.
        if (kind.isContactDate) {
            val vCard3 = values("VERSION").firstOrNull() == "3.0"
            require(property != null || !kind.requiresVCard4 || !vCard3)
            val propertyName =
                if (vCard3 && kind == VCardContactFieldKind.ANNIVERSARY) "X-ANNIVERSARY" else kind.name
            val prefix = property?.header ?: if (field.hasTextValue) {
                "$propertyName;VALUE=text"
            } else {
                propertyName
            }
            val input = field.values.single().single()
            val encoded = if (field.hasTextValue) {
                escape(input)
            } else if (kind == VCardContactFieldKind.DEATHDATE) {
                encodeVCardContactDate(input)
            } else {
                encodeContactDateEdit(input, property?.value.orEmpty(), vCard3)
            }
            // A value starting with T is a time without a date, so any CALSCALE parameter, which
            // concerns calendar dates, is removed from the header.
            val datePrefix = if (field.hasTextValue || !encoded.startsWith('T')) {
                prefix
            } else {
                prefix.replace(vCardParameter) { matched ->
                    if (matched.groupValues[1].equals("CALSCALE", true)) {
                        ""
                    } else {
                        matched.value
                    }
                }
            }
            return "$datePrefix:$encoded"
        }
        // Existing lines keep their header; new lines get one chosen by kind and version, with
        // several kinds allowed only in 4.0.
        var prefix = property?.header ?: if (kind == VCardContactFieldKind.KEY) {
            if (!field.isUri) {
                "KEY;VALUE=text"
            } else {
                require(values("VERSION").firstOrNull() == "4.0")
                "KEY"
            }
        } else if (kind == VCardContactFieldKind.TEL &&
            values("VERSION").firstOrNull() == "4.0"
        ) {
            "TEL;VALUE=text"
        } else if (kind.isBirthOrDeathPlace && field.isUri) {
            require(values("VERSION").firstOrNull() == "4.0")
            "${kind.propertyName};VALUE=uri"
        } else if (kind.isMediaReference && values("VERSION").firstOrNull() == "3.0") {
            "${kind.name};VALUE=uri"
        } else if (kind == VCardContactFieldKind.RELATED) {
            require(values("VERSION").firstOrNull() == "4.0")
            if (field.isUri) "RELATED" else "RELATED;VALUE=text"
        } else if (kind == VCardContactFieldKind.SOCIALPROFILE && field.newProfileService != null) {
            require(values("VERSION").firstOrNull() == "4.0")
            // The service goes into a quoted SERVICE-TYPE using the RFC 6868 caret encoding, where
            // ^ becomes ^^ and a double quote becomes ^'.
            val service = field.newProfileService.orEmpty().trim()
            require(service.isNotEmpty() && service.none(Char::isISOControl)) {
                "contacts.invalid_profile_service"
            }
            "SOCIALPROFILE;VALUE=text;SERVICE-TYPE=\"${
                service.replace("^", "^^").replace("\"", "^'")
            }\""
        } else if (kind.requiresVCard4) {
            require(values("VERSION").firstOrNull() == "4.0")
            kind.propertyName
        } else {
            kind.name
        }
        // An edited TZ value type replaces every VALUE parameter; uri is accepted only in 4.0.
        if (kind == VCardContactFieldKind.TZ && field.editedTimeZoneValueType != null) {
            val valueType = field.editedTimeZoneValueType.orEmpty()
            require(valueType in setOf("text", "utc-offset") ||
                (valueType == "uri" && values("VERSION").firstOrNull() == "4.0")
            ) { "contacts.invalid_time_zone_type" }
            prefix = prefix.replace(vCardParameter) { matched ->
                if (matched.groupValues[1].equals("VALUE", true)) "" else matched.value
            } + ";VALUE=$valueType"
        }
        // Two GEO values are the 3.0 latitude;longitude form, checked against ±90 and ±180, so
        // 52.5 and 13.4 give 52.5;13.4 while a latitude of 91 is rejected.
        val encodedValue = if (kind == VCardContactFieldKind.GEO && field.values.size == 2) {
            val latitude = field.values[0].single().trim()
            val longitude = field.values[1].single().trim()
            require(latitude.isCoordinate(90.0) && longitude.isCoordinate(180.0)) {
                "contacts.invalid_coordinates"
            }
            "$latitude;$longitude"
        } else if (kind == VCardContactFieldKind.GENDER) {
            val genderValues = field.values.map { it.single() }
            val sex = genderValues[0].trim().uppercase()
            require(sex.isEmpty() || sex in contactSexCodes) {
                "contacts.invalid_sex_code"
            }
            // An unchanged identity keeps its original escaped text. With no identity and no extra
            // components only the sex code is written, so a valid code f with an empty identity
            // becomes F.
            val identity = if (field.values[1] == original.getOrNull(1) &&
                components.size > 1
            ) {
                components[1]
            } else {
                escape(genderValues[1])
            }
            buildList {
                add(sex)
                add(identity)
                addAll(extraComponents)
            }.joinToString(";").let { if (identity.isEmpty() && extraComponents.isEmpty()) sex else it }
        } else if (structured) {
            // Missing components are padded with empty values so every position up to
            // componentCount is written; ORG later drops trailing empty components instead of
            // appending extras.
            val currentValues = (field.values + List(maxOf(0, componentCount - field.values.size)) {
                listOf("")
            })
            // Unchanged components reuse the original escaped text exactly; changed ones join
            // their non-blank values with commas, each escaped.
            val editedComponents =
                currentValues.take(componentCount).mapIndexed { offset, fieldValue ->
                    if (fieldValue == original.getOrNull(offset) && offset < components.size) {
                        components[offset]
                    } else {
                        fieldValue.filter(String::isNotBlank).joinToString(",", transform = Companion::escape)
                    }
                }.toMutableList()
            // In the 18-component address form, component 2 is regenerated with addressStreetLine
            // from the edited values when it is blank, or when it was untouched and still matched
            // the line derived from the original.
            if (kind == VCardContactFieldKind.ADR && editedComponents.size == 18) {
                val originalStreet = original.getOrNull(2)
                val streetWasUntouched = field.values.getOrNull(2) == originalStreet &&
                    originalStreet?.singleOrNull() == addressStreetLine(original)
                if (editedComponents[2].isBlank() || streetWasUntouched) {
                    editedComponents[2] = escape(addressStreetLine(field.values))
                }
            }
            // In the 7-component N form, components 5 and 6 are mirrored into components 0 and 4.
            // Component 0 holding Lee,X with component 5 changed from X to Y becomes Lee,Y.
            if (kind == VCardContactFieldKind.N && editedComponents.size == 7) {
                listOf(0 to 5, 4 to 6).forEach { (derivedComponent, extensionComponent) ->
                    val originalValues = original.getOrNull(extensionComponent).orEmpty()
                        .filter(String::isNotBlank)
                    val nextValues = field.values.getOrNull(extensionComponent).orEmpty()
                        .filter(String::isNotBlank)
                    val currentDerivedValues = field.values[derivedComponent].filter(String::isNotBlank)
                    if (originalValues != nextValues) {
                        // Swap the previous extension values in the classic component for the new ones.
                        val independentValues =
                            currentDerivedValues.filterNot { it in originalValues } + nextValues
                        editedComponents[derivedComponent] = independentValues
                            .distinct()
                            .joinToString(",", transform = Companion::escape)
                    }
                }
            }
            (if (kind == VCardContactFieldKind.ORG) editedComponents.dropLastWhile(String::isEmpty)
            else editedComponents + extraComponents)
                .joinToString(";")
        } else {
            if (kind.multipleValues) {
                // List kinds write their non-blank values comma-separated, each escaped.
                field.values.single().filter(String::isNotBlank).joinToString(",", transform = Companion::escape)
            } else {
                if (field.isUri) {
                    // URIs are trimmed and must match contactUri; media references must also not
                    // be inline data: URIs.
                    field.values.single().single().trim().also { uri ->
                        require(uri.matches(contactUri) && !(kind.isMediaReference &&
                            uri.startsWith("data:", ignoreCase = true))) {
                            if (kind == VCardContactFieldKind.URL) {
                                "contacts.invalid_website"
                            } else {
                                "contacts.invalid_contact_uri"
                            }
                        }
                    }
                } else if (kind == VCardContactFieldKind.KIND) {
                    field.values.single().single().trim().also {
                        require(it.matches(Regex("""[A-Za-z0-9-]+"""))) { "contacts.invalid_contact_kind" }
                    }
                } else if (kind == VCardContactFieldKind.LANG ||
                    kind == VCardContactFieldKind.LANGUAGE
                ) {
                    field.values.single().single().trim().also {
                        require(it.matches(contactLanguageTag)) { "contacts.invalid_language_tag" }
                    }
                } else if (kind == VCardContactFieldKind.TZ && (
                        field.valueType == "utc-offset" ||
                            field.valueType == null && values("VERSION").firstOrNull() == "3.0"
                        )
                ) {
                    // 3.0 offsets need a colon, as in +01:00; 4.0 takes +01 or +0100.
                    val legacy = values("VERSION").firstOrNull() == "3.0"
                    field.values.single().single().trim().also {
                        require(it.matches(if (legacy) legacyContactOffset else contactOffset)) {
                            "contacts.invalid_time_zone_offset"
                        }
                    }
                } else if (kind == VCardContactFieldKind.TEL && property != null &&
                    (
                        property.value.startsWith("tel:", ignoreCase = true) ||
                            uriValueParameter.containsMatchIn(prefix)
                        )
                ) {
                    // Existing tel: or VALUE=uri numbers lose all whitespace and keep the existing
                    // scheme unless the input brings its own: tel:+49301234 edited to +49 30 999
                    // becomes tel:+4930999.
                    val number = field.values.single().single().filterNot(Char::isWhitespace)
                    val scheme = uriScheme.find(property.value)?.value ?: "tel:"
                    if (uriScheme.containsMatchIn(number)) number else scheme + number
                } else {
                    // Anything else is written as escaped text.
                    escape(field.values.single().single())
                }
            }
        }
        return "$prefix:$encodedValue"
    }

    companion object {
        /**
         * Any ENCODING parameter keeps a property out of contactFields.
         */
        private val encodingParameter = Regex("""(?i);ENCODING=""")
        /**
         * Matches a whole VALUE=uri parameter, quoted or not, in any case.
         */
        private val uriValueParameter = Regex("""(?i);VALUE="?URI"?(?:;|$)""")
        private val uriScheme = Regex("""^[A-Za-z][A-Za-z0-9+.-]*:""")
        /**
         * A primary subtag of 2 to 8 letters, or a single i or x that must be followed by a
         * hyphen, then hyphen-separated subtags of 1 to 8 letters or digits.
         */
        private val contactLanguageTag = Regex("""(?:[A-Za-z]{2,8}|[iIxX](?=-))(?:-[A-Za-z0-9]{1,8})*""")
        /**
         * Hours 00 to 23; this 3.0 form requires :MM, while the one below allows optional MM
         * without a colon.
         */
        private val legacyContactOffset = Regex("""[+-](?:[01][0-9]|2[0-3]):[0-5][0-9]""")
        private val contactOffset = Regex("""[+-](?:[01][0-9]|2[0-3])(?:[0-5][0-9])?""")
        private val coordinate = Regex("""[+-]?[0-9]+(?:\.[0-9]+)?""")
        /**
         * A scheme followed by at least one unreserved, reserved or percent-encoded character;
         * spaces or other characters outside that set make the whole value fail.
         */
        private val contactUri = Regex("""[A-Za-z][A-Za-z0-9+.-]*:(?:[A-Za-z0-9._~:/?#\[\]@!$&'()*+,;=\-]|%[0-9A-Fa-f]{2})+""")

        /**
         * Both the format and the inclusive range -limit..limit must hold.
         */
        private fun String.isCoordinate(limit: Double): Boolean =
            matches(coordinate) && (toDoubleOrNull()?.let { value -> value in -limit..limit } == true)

        /**
         * Splits at unescaped commas and then unescapes each part: a\,b,c gives a,b and c.
         */
        internal fun decodeTextList(value: String): List<String> =
            splitComponents(value, ',').map(Companion::unescape)

        /**
         * Splits at separators not preceded by a backslash while keeping the backslash escapes in
         * each part, so the parts can be unescaped or split again later: a\;b;c gives a\;b and c.
         * The result always has at least one element; empty input gives one empty string and a
         * trailing separator a trailing empty part.
         */
        internal fun splitComponents(value: String, separator: Char = ';'): List<String> {
            val components = mutableListOf<String>()
            val current = StringBuilder()
            var escaped = false
            value.forEach { character ->
                if (escaped) {
                    current.append(character)
                    escaped = false
                } else if (character == '\\') {
                    current.append(character)
                    escaped = true
                } else if (character == separator) {
                    components += current.toString()
                    current.clear()
                } else {
                    current.append(character)
                }
            }
            components += current.toString()
            return components
        }

        /**
         * Builds a minimal CRLF card and validates it. 3.0 also gets N with the name as given name
         * (N:;name;;;), a 4.0 phone number is marked VALUE=text, and blank email or phone are left
         * out.
         */
        fun create(
            name: String,
            email: String = "",
            phone: String = "",
            uid: String = newCalendarRecordId(),
            version: String = "4.0",
        ): VCardDocument {
            require(version == "3.0" || version == "4.0")
            val raw = buildString {
                append("BEGIN:VCARD\r\nVERSION:").append(version)
                append("\r\nUID:").append(escape(uid))
                append("\r\nFN:").append(escape(name))
                if (version == "3.0") append("\r\nN:;").append(escape(name)).append(";;;")
                if (email.isNotBlank()) append("\r\nEMAIL:").append(escape(email))
                if (phone.isNotBlank()) {
                    if (version == "3.0") {
                        append("\r\nTEL:")
                    } else {
                        append("\r\nTEL;VALUE=text:")
                    }
                    append(escape(phone))
                }
                append("\r\nEND:VCARD\r\n")
            }
            return VCardDocument(raw).validate()
        }

        internal fun create(
            name: String,
            fields: List<VCardContactField>,
            version: String,
        ): VCardDocument {
            val empty = create(name, version = version)
            val nameIndex = empty.properties.indexOfFirst { it.name == "N" }.takeIf { it >= 0 }
            return empty.withContactFields(
                name,
                fields.map { field ->
                    if (field.kind == VCardContactFieldKind.N) {
                        field.copy(index = nameIndex)
                    } else {
                        field
                    }
                },
            )
        }

        /**
         * Undoes vCard line folding: a line starting with a space or tab is appended to the
         * previous one minus that one character. Empty lines are dropped.
         */
        private fun unfold(raw: String): List<String> {
            val unfolded = mutableListOf<StringBuilder>()
            raw.lineSequence().forEach { line ->
                when {
                    (line.startsWith(' ') || line.startsWith('\t')) && unfolded.isNotEmpty() ->
                        unfolded.last().append(line.substring(1))
                    line.isNotEmpty() -> unfolded += StringBuilder(line)
                }
            }
            return unfolded.map(StringBuilder::toString)
        }

        /**
         * Returns the first index of needle outside double quotes, or -1; each quote toggles the
         * state, so in X;P="a:b":v the colon inside the quotes is skipped.
         */
        private fun delimiter(value: String, needle: Char): Int {
            var quoted = false
            value.forEachIndexed { index, character ->
                if (character == '"') quoted = !quoted
                if (character == needle && !quoted) return index
            }
            return -1
        }

        /**
         * Backslashes are escaped first so those added afterwards are not doubled; CRLF and lone
         * CR become LF before line breaks are written as \n. Colons are left as they are.
         */
        fun escape(value: String): String = value
            .replace("\\", "\\\\").replace("\r\n", "\n").replace("\r", "\n")
            .replace("\n", "\\n").replace(";", "\\;").replace(",", "\\,")

        /**
         * Reverses escape: a backslash followed by n or N becomes a newline, any other escaped
         * character is kept as itself, and a backslash at the very end is kept.
         */
        internal fun unescape(value: String): String {
            val result = StringBuilder()
            var index = 0
            while (index < value.length) {
                val current = value[index++]
                if (current != '\\' || index >= value.length) {
                    result.append(current)
                    continue
                }
                result.append(
                    when (val escaped = value[index++]) {
                        'n', 'N' -> '\n'
                        else -> escaped
                    },
                )
            }
            return result.toString()
        }
    }
}
